/*
 * Runs GPCCompliance.check for players in different real-name states and asserts which callback
 * ends each check and what it carries. check logs a guest in with quickCreate and an hour-long SSO
 * token whose access key is built from the user id. It then optionally names the config and waits
 * until Outcome has recorded a callback. TranslateComplianceRoutes sets, per user, what the server
 * answers about the real-name state, and AppConfigRoutes supplies named configs. The second test
 * counts requests on GET_STATE to show when the state is asked for and when the kept one is used,
 * so its steps depend on their order.
 */
package com.garbelix.sdk.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.compliance.bean.GPCComplianceRestrictions;
import com.garbelix.sdk.compliance.bean.GPCComplianceStatus;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationState;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.AppConfigRoutes;
import com.garbelix.standin.StandInServer;
import com.garbelix.standin.TranslateComplianceRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCComplianceTest {

    /**
     * The request count on this route shows how often the real-name state was asked for.
     */
    private static final String GET_STATE = "/ums/verify/client/get_state";

    /** Which callback was called, with its status, restrictions or exception. */
    private static final class Outcome implements GPCCompliance.GPCComplianceClearListener {
        /**
         * Index 0 holds the callback name, 1 the status and 2 the restrictions, which are null for
         * postponing and adult. Index 3 holds the exception and exists only for onError. A later
         * callback replaces an earlier one.
         */
        final AtomicReference<Object[]> told = new AtomicReference<>();

        @Override
        public void onError(GPCException ex, GPCComplianceStatus status, GPCComplianceRestrictions restrictions) {
            told.set(new Object[]{"error", status, restrictions, ex});
        }

        @Override
        public void onPostponing(GPCComplianceStatus statues) {
            told.set(new Object[]{"postponing", statues, null});
        }

        @Override
        public void onVerifying(GPCComplianceStatus statues, GPCComplianceRestrictions restrictions) {
            told.set(new Object[]{"verifying", statues, restrictions});
        }

        @Override
        public void onGuest(GPCComplianceStatus statues, GPCComplianceRestrictions restrictions) {
            told.set(new Object[]{"guest", statues, restrictions});
        }

        @Override
        public void onAdult(GPCComplianceStatus statuses) {
            told.set(new Object[]{"adult", statuses, null});
        }

        @Override
        public void onMinor(GPCComplianceStatus statues, GPCComplianceRestrictions restrictions) {
            told.set(new Object[]{"minor", statues, restrictions});
        }

        /**
         * This records nothing, so a call here does not end the wait in check.
         */
        @Override
        public void didFailback(String failbackTrace) {
        }
    }

    /** Logs the player in (a held web SSO token) and runs a check with the given config. */
    private static Object[] check(String userId, String configName) throws Exception {
        // Each call replaces the session, with a token that expires an hour (3600000 ms) after
        // now. The later test shows a kept state is reused only under the same access key, which
        // here is "ak-" + userId.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, userId, "ak-" + userId, false, "", "", "",
                new GPCSSOToken("ak-" + userId, "sso-" + userId, System.currentTimeMillis() + 3600000));
        GPCCompliance compliance = new GPCCompliance();
        // A null name keeps the check's default config.
        if (configName != null) {
            compliance.setConfigName(configName);
        }
        Outcome outcome = new Outcome();
        compliance.check(outcome);
        // Blocks until any callback has filled told.
        AccountTestSupport.await(() -> outcome.told.get() != null);
        return outcome.told.get();
    }

    @Test
    public void guestsAdultsMinorsAndVerifyingPlayersEndInTheirCallbacks() throws Exception {
        AccountTestSupport.start();

        // No state was set for this user on TranslateComplianceRoutes, and the check ends in
        // onGuest.
        Object[] guest = check("400001", null);
        assertEquals("guest", guest[0]);
        GPCComplianceStatus status = (GPCComplianceStatus) guest[1];
        assertTrue(status.isGuestRestrictEnable());
        assertTrue(status.isRealNameVerficationEnable());
        assertEquals(GPCComplianceStatus.RealnameMode.MODE_GRACEFULLY, status.getRealNameVerficationMode());
        // The status timestamp must be within a minute (60000 ms) of the device clock.
        assertTrue(Math.abs(status.getTimestamp() - System.currentTimeMillis()) < 60000);
        GPCComplianceRestrictions restrictions = (GPCComplianceRestrictions) guest[2];
        assertEquals("Guests may play one hour a day.", restrictions.getAdvanceNotice());
        // The duration of 1.0 agrees with the one-hour notice, and the single purchase cap of 0.0
        // agrees with guests being unable to pay.
        assertEquals(1.0, restrictions.getDuration().getDuration(), 0);
        assertEquals("08:00", restrictions.getTime().getStart());
        assertEquals(0.0, restrictions.getPurchase().getSingle(), 0);
        assertEquals("Guests cannot pay.", restrictions.getPurchase().getText().getRestricted());

        TranslateComplianceRoutes.setRealNameState("400002", 1, true, 0, false);
        // With this state the check ends in onAdult, which carries no restrictions.
        assertEquals("adult", check("400002", null)[0]);

        // A minor on a legal holiday: the holiday play time and the caps of the minor's level.
        TranslateComplianceRoutes.setRealNameState("400003", 1, false, 2, true);
        Object[] minor = check("400003", null);
        assertEquals("minor", minor[0]);
        restrictions = (GPCComplianceRestrictions) minor[2];
        // The holiday duration is 3.0, twice the 1.5 that player 400004 gets below.
        assertEquals(3.0, restrictions.getDuration().getDuration(), 0);
        assertEquals(30, restrictions.getDuration().getRotation());
        assertEquals(50.0, restrictions.getPurchase().getSingle(), 0);
        assertEquals(-1.0, restrictions.getPurchase().getDaily(), 0);
        assertEquals(200.0, restrictions.getPurchase().getMonthly(), 0);
        assertEquals("Over the minor's cap.", restrictions.getPurchase().getText().getRestricted());

        // A level the config has no stage for: no purchase cap.
        TranslateComplianceRoutes.setRealNameState("400004", 1, false, 3, false);
        Object[] unstaged = check("400004", null);
        assertEquals(1.5, ((GPCComplianceRestrictions) unstaged[2]).getDuration().getDuration(), 0);
        // The duration restriction still applies, but getPurchase is null when the player's level
        // has no stage in the config.
        assertNull(((GPCComplianceRestrictions) unstaged[2]).getPurchase());

        // Submitted, not yet verified: counted as a guest (the config does not take it as adult).
        TranslateComplianceRoutes.setRealNameState("400005", 0, false, 0, false);
        Object[] verifying = check("400005", null);
        // The config does not count a submitted state as adult, so onVerifying carries the guest
        // restrictions, as the guest purchase text shows.
        assertEquals("verifying", verifying[0]);
        assertEquals("Guests cannot pay.", ((GPCComplianceRestrictions) verifying[2]).getPurchase().getText().getRestricted());
    }

    @Test
    public void postponingErrorsAndTheCachedState() throws Exception {
        AccountTestSupport.start();

        // A config whose "on" is false makes the check end in onPostponing with the guest
        // restriction off.
        AppConfigRoutes.putConfig("compliance_off", "{\"on\":false}");
        Object[] postponing = check("400011", "compliance_off");
        assertEquals("postponing", postponing[0]);
        assertFalse(((GPCComplianceStatus) postponing[1]).isGuestRestrictEnable());

        // A config body that is not a JSON object ends the check in onError with this code.
        AppConfigRoutes.putConfig("compliance_broken", "compliance");
        Object[] broken = check("400012", "compliance_broken");
        assertEquals("error", broken[0]);
        assertEquals("330103", ((GPCException) broken[3]).getCode());

        // The server cannot tell the state: 290101 over its code, with the last known state.
        TranslateComplianceRoutes.setRealNameError("400013", 5001);
        Object[] failed = check("400013", null);
        assertEquals("error", failed[0]);
        assertEquals("290101", ((GPCException) failed[3]).getCode());
        assertEquals("5001", ((GPCException) failed[3]).getBaseErrorCode());

        // The state is asked once, then kept (and shared in the data center).
        TranslateComplianceRoutes.setRealNameState("400014", 1, true, 0, false);
        // This count is taken before the two checks. Only one more request after both of them
        // shows that the second check used the kept state.
        int asked = StandInServer.received(GET_STATE).size();
        assertEquals("adult", check("400014", null)[0]);
        assertEquals("adult", check("400014", null)[0]);
        assertEquals(asked + 1, StandInServer.received(GET_STATE).size());
        // The kept state is stored in the data center module under this key.
        GPCRealNameVerificationResult kept =
                (GPCRealNameVerificationResult) ModulesManager.dataCenterModule().get("RealnameVerificationState");
        assertEquals(GPCRealNameVerificationState.GPCRealNameVerificationAuthorized, kept.getState());

        // A new access key of the same player asks again.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, "400014", "ak-400014-new", false, "", "", "",
                new GPCSSOToken("ak-400014-new", "sso-400014", System.currentTimeMillis() + 3600000));
        Outcome outcome = new Outcome();
        new GPCCompliance().check(outcome);
        AccountTestSupport.await(() -> outcome.told.get() != null);
        // A second request means the kept state was not used for the new key.
        assertEquals(asked + 2, StandInServer.received(GET_STATE).size());

        // Without a session there is nothing to ask with.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.NONE, "", "", false, "", "", "");
        Outcome none = new Outcome();
        new GPCCompliance().check(none);
        AccountTestSupport.await(() -> none.told.get() != null);
        // This ends in onError, yet the status still carries the Authorized state kept from 400014
        // earlier in this test, so this step must come after those checks.
        assertEquals("290103", ((GPCException) none.told.get()[3]).getCode());
        assertEquals(GPCRealNameVerificationState.GPCRealNameVerificationAuthorized,
                ((GPCComplianceStatus) none.told.get()[1]).getRealNameVerificationResult().getState());
    }
}
