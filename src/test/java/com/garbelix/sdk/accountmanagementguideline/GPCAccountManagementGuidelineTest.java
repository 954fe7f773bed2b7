/*
 * Tests GPCAccountManagementGuideline's loading of the logged-in player's profile and bindings,
 * its local strings, and its filters. Players are made as guests and bound to a Google Play
 * account through the account service, and then the guideline is loaded through its callbacks. The
 * request counts to the binding path show the profile is kept per user and fetched again when a
 * new player logs in. Another test sets the compat proxy, the China mainland flag and a real-name
 * state in the data center to check filtering and the added verification state. A session whose
 * access key the server does not know is passed to the guideline's delegate.
 */
package com.garbelix.sdk.accountmanagementguideline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCLogin;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.service.AccountServiceAGImpl;
import com.garbelix.sdk.accountmanagementguideline.valueobject.GPCUserBindingProfile;
import com.garbelix.sdk.accountmanagementguideline.valueobject.GPCUserProfile;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationState;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCAccountManagementGuidelineTest {

    /**
     * Fails the test if the bind reports an error, so later binding checks start from a known
     * bound account.
     */
    private static void bindGooglePlay(GPCSession session, String accountId, String name) throws Exception {
        AtomicReference<GPCException> bound = new AtomicReference<>();
        new AccountServiceAGImpl().bindToThirdPartyAccount(session.getAccesskey(),
                AccountTestSupport.googlePlay(accountId, name), (e, userId, profile) -> bound.set(e));
        AccountTestSupport.await(() -> bound.get() != null);
        assertTrue(bound.get().isNone());
    }

    private static Object[] load(GPCAccountManagementGuideline guideline) throws Exception {
        AtomicReference<Object[]> loaded = new AtomicReference<>();
        guideline.loadUser((e, profile) -> loaded.set(new Object[]{e, profile}));
        AccountTestSupport.await(() -> loaded.get() != null);
        return loaded.get();
    }

    private static Object[] loadFromNetwork(GPCAccountManagementGuideline guideline) throws Exception {
        AtomicReference<Object[]> loaded = new AtomicReference<>();
        guideline.loadUserFromNetwork((e, profile) -> loaded.set(new Object[]{e, profile}));
        AccountTestSupport.await(() -> loaded.get() != null);
        return loaded.get();
    }

    /**
     * Counts requests to the bare binding path by subtracting those to paths below it, so only
     * profile listings are counted.
     */
    private static int requests() {
        return StandInServer.received("/ums/member/binding").size()
                - StandInServer.received("/ums/member/binding/").size();
    }

    @Test
    public void loadUserListsTheBindingsOncePerUser() throws Exception {
        AccountTestSupport.start();
        GPCSession player = AccountTestSupport.loginNewGuest();
        bindGooglePlay(player, "gp-guide", "Gus");
        GPCAccountManagementGuideline guideline = new GPCAccountManagementGuideline(new GPCLogin(ModulesManager.getContext()));

        // Counts are cumulative, so a baseline is taken before loading.
        int before = requests();
        GPCUserProfile profile = (GPCUserProfile) load(guideline)[1];
        assertEquals(player.getUserId(), profile.getUserId());
        assertEquals("guest", profile.getLoginType());
        assertEquals(1, profile.getBindingProfiles().size());
        GPCUserBindingProfile binding = profile.getBindingProfiles().get(0);
        assertEquals("googleplay", binding.getType());
        assertEquals("gp-guide", binding.getKey());
        assertEquals("Gus", binding.getDisplayName());
        assertTrue(binding.isHasBound());

        // The second load returns the same profile object and adds no request, so a user's
        // bindings are fetched once.
        assertSame(profile, load(guideline)[1]);
        assertEquals(before + 1, requests());

        // Another player logs in: the bindings are asked for again.
        ModulesManager.deviceIdModule().resetDeviceRegisterIdWithUUID();
        GPCSession other = AccountTestSupport.loginNewGuest();
        GPCUserProfile otherProfile = (GPCUserProfile) load(guideline)[1];
        assertEquals(other.getUserId(), otherProfile.getUserId());
        assertTrue(otherProfile.getBindingProfiles().isEmpty());
        // The change of user costs exactly one more request.
        assertEquals(before + 2, requests());
    }

    @Test
    public void localStringsAreThoseOfTheGamesLanguage() throws Exception {
        // The game id given at start selects the Japanese strings.
        Application app = AccountTestSupport.start("10250801021");
        assertEquals("アカウント連携", GPCAccountManagementGuideline.localStringByKey(app, "bind_account"));

        GPCConfigurationManager.sharedInstance().configuration().setGameId("1025");
        // After the game id changes, the same key gives the English string, and an unknown key
        // gives an empty string.
        assertEquals("Bind account", GPCAccountManagementGuideline.localStringByKey(app, "bind_account"));
        assertEquals("", GPCAccountManagementGuideline.localStringByKey(app, "no_such_key"));
    }

    @Test
    public void bindingsAreFilteredByTypeRealNameAddedInChinaAndExpiryForwarded() throws Exception {
        AccountTestSupport.start();
        GPCSession player = AccountTestSupport.loginNewGuest();
        bindGooglePlay(player, "gp-filter", "Fay");
        GPCAccountManagementGuideline guideline = new GPCAccountManagementGuideline(new GPCLogin(ModulesManager.getContext()));

        // The proxy lists the binding types to show; with only facebook allowed, the Google Play
        // binding is dropped.
        guideline.setCompatProxy(() -> Collections.singletonList("facebook"));
        assertTrue(((GPCUserProfile) load(guideline)[1]).getBindingProfiles().isEmpty());

        // China mainland plus an authorized real-name state in the data center should put that
        // state on the profile.
        GPCConfigurationManager.sharedInstance().configuration().setChinaMainland(true);
        GPCRealNameVerificationResult realName = new GPCRealNameVerificationResult();
        realName.setState(GPCRealNameVerificationState.GPCRealNameVerificationAuthorized);
        ModulesManager.dataCenterModule().put("RealnameVerificationState", realName);
        guideline.setCompatProxy(() -> Collections.singletonList("googleplay"));
        // Loaded from the network so the profile reflects the new proxy, region and real-name
        // settings.
        GPCUserProfile profile = (GPCUserProfile) loadFromNetwork(guideline)[1];
        assertEquals(1, profile.getBindingProfiles().size());
        assertEquals(GPCRealNameVerificationState.GPCRealNameVerificationAuthorized, profile.getRealNameVerificationState());

        // The server no longer knows the key: the guideline's delegate hears of it.
        List<GPCSession> expired = new ArrayList<>();
        guideline.setAccountManagementGuidelineDelegate(expired::add);
        // Replaces the session with the same user but an access key the server does not know,
        // which gives 111504.
        GPCSession forgotten = GPCSessionManager.sharedInstance().quickCreate(
                player.getLoginType(), player.getUserId(), "forgotten", false, "", "", "");
        assertEquals("111504", ((GPCException) loadFromNetwork(guideline)[0]).getCode());
        assertEquals(forgotten.getAccesskey(), expired.get(0).getAccesskey());
    }
}
