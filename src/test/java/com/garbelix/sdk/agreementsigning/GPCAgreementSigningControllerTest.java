package com.garbelix.sdk.agreementsigning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.agreementsigning.auth.GuardianVerification;
import com.garbelix.sdk.agreementsigning.bean.GPCAgreementSigningStatus;
import com.garbelix.sdk.agreementsigning.service.AgreementSigningServiceV2;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.misc.AgreementSigningStateRecord;
import com.garbelix.standin.StandInServer;
import com.garbelix.standin.TranslateComplianceRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GPCAgreementSigningControllerTest {

    private static final String CHECK = "/agreementsigning/consentmode/check";

    /** A player logged in with this web SSO token, and an "asap" controller for the player. */
    private static GPCAgreementSigningController login(final String userId, String ssoToken) {
        // The SSO token expires 3600000 ms (one hour) after creation, so it stays valid for the
        // whole test.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, userId, "ak-" + userId, false, "", "", "",
                new GPCSSOToken("ak-" + userId, ssoToken, System.currentTimeMillis() + 3600000));
        GPCAgreementSigningController controller = new GPCAgreementSigningController(GPCAgreementSigningImpl.INFORM_TYPE_ASAP);
        controller.setAgreementSigningServiceV2(new AgreementSigningServiceV2());
        controller.setAgreementSigningCompatProxy(new GPCAgreementSigningCompatProxy() {
            @Override
            public String getGameId() {
                return AccountTestSupport.GAME_ID;
            }

            @Override
            public String getUserId() {
                return userId;
            }
        });
        return controller;
    }

    private static Object[] ask(Consumer<com.garbelix.sdk.agreementsigning.listener.GPCStatusRequestListener> call)
            throws InterruptedException {
        AtomicReference<Object[]> told = new AtomicReference<>();
        call.accept((exception, status) -> told.set(new Object[]{exception, status}));
        AccountTestSupport.await(() -> told.get() != null);
        return told.get();
    }

    @After
    public void restoreRegion() {
        TranslateComplianceRoutes.setClientRegion("US");
    }

    @Test
    public void aPendingAgreementIsReportedThenASigningIsKeptForADay() throws Exception {
        AccountTestSupport.start();
        GPCAgreementSigningController controller = login("500001", "sso-500001");
        TranslateComplianceRoutes.setClientRegion("DE");
        // Counts are cumulative, so the index of this test's first check request is kept.
        int asked = StandInServer.received(CHECK).size();

        GPCAgreementSigningStatus pending = (GPCAgreementSigningStatus) ask(controller::informAsap)[1];
        // A pending agreement is status 2 with a pop-up, and the check request carries the
        // session's SSO token.
        assertEquals(2, pending.getAgreementSigningStatusValue());
        assertEquals(1, pending.getPopUp());
        assertEquals("sso-500001", StandInServer.received(CHECK).get(asked).form().get("sso_token"));

        // Another inform type is answered at once.
        assertEquals(4, ((GPCAgreementSigningStatus) ask(controller::informKindly)[1]).getAgreementSigningStatusValue());
        assertEquals(asked + 1, StandInServer.received(CHECK).size());

        // Once signed on the server, the check returns 1 and the region DE is recorded.
        TranslateComplianceRoutes.signAgreements("sso-500001");
        Object[] signed = ask(listener -> controller.checkAgreementsPendingSigning(null, listener));
        assertEquals(1, ((GPCAgreementSigningStatus) signed[1]).getAgreementSigningStatusValue());
        assertEquals("DE", new AgreementSigningStateRecord().getUserRegion());

        // Within the day the recorded signing answers, with the recorded region, and the server is not asked.
        TranslateComplianceRoutes.setClientRegion("FR");
        // The region is now FR, but the recorded signing answers with status 3, no pop-up and
        // region DE.
        GPCAgreementSigningStatus cached = (GPCAgreementSigningStatus) ask(controller::informAsap)[1];
        assertEquals(3, cached.getAgreementSigningStatusValue());
        assertEquals(0, cached.getPopUp());
        assertEquals("DE", cached.getUserRegion());
        // The two requests are the first informAsap and the explicit check; the cached answer adds
        // none.
        assertEquals(asked + 2, StandInServer.received(CHECK).size());

        // Another player of the device is asked for.
        GPCAgreementSigningController other = login("500002", "sso-500002");
        // The record belongs to the first player, so a second player's informAsap goes to the
        // server and sees status 2.
        assertEquals(2, ((GPCAgreementSigningStatus) ask(other::informAsap)[1]).getAgreementSigningStatusValue());
    }

    @Test
    public void aChildCarriesTheGuardianVerificationAndServerErrorsAre320104() throws Exception {
        AccountTestSupport.start();
        GPCAgreementSigningController controller = login("500011", "sso-500011");
        // An empty implementation is enough; assertSame only checks that this object is carried
        // through.
        GuardianVerification guardian = new GuardianVerification() {
        };
        controller.setGuardianVerification(guardian);
        // An age of 12 makes the check treat the player as a child.
        Map<String, String> child = Collections.singletonMap("age", "12");
        GPCAgreementSigningStatus status = (GPCAgreementSigningStatus)
                ask(listener -> controller.checkAgreementsPendingSigning(child, listener))[1];
        assertSame(guardian, status.getGuardianVerification().getChildhood().getGuardianVerification());
        // informAsap passes no child data, so no guardian verification comes back.
        assertNull(((GPCAgreementSigningStatus) ask(controller::informAsap)[1]).getGuardianVerification());

        // No web SSO token held: the server refuses (4000).
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, "500012", "ak-500012", false, "", "", "");
        Object[] refused = ask(controller::informAsap);
        GPCException exception = (GPCException) refused[0];
        assertEquals("320104", exception.getCode());
        assertEquals("4000", exception.getBaseErrorCode());
        // The suggestion names the missing sso token.
        assertTrue(exception.getSuggestion().contains("sso"));
        assertNull(refused[1]);
    }
}
