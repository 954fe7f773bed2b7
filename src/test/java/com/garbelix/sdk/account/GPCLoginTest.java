/*
 * Robolectric tests of GPCLogin and the account service, which log in or refuse against a server
 * whose received requests StandInServer counts by path. The tests cover guest creation and
 * restore, devices bound to an earlier user, renewal and expiry of a session, and third-party
 * create, login and bind, with their error codes. Each test calls AccountTestSupport.start()
 * first, then seeds session state through GPCSessionManager.quickCreate before calling start.
 * Request counts taken before and after a call show whether the server was contacted and how
 * often. Sessions the login delegate receives collect in the expired list.
 */
package com.garbelix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.bean.GPCThirdPartyAuthorizationProfile;
import com.garbelix.sdk.account.service.AccountServiceAGImpl;
import com.garbelix.sdk.accountmanagementguideline.valueobject.GPCUserBindingProfile;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCLoginTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<GPCSession> expired = new ArrayList<>();

    private GPCLogin newLogin() {
        GPCLogin login = new GPCLogin(ModulesManager.getContext());
        // start throws without a delegate, as the refusal test shows, so every login built here
        // gets one.
        login.setLoginDelegate(expired::add);
        return login;
    }

    /**
     * Returns without waiting; callers call await() for the outcome or poll other state when the
     * listener may never be called.
     */
    private static AccountTestSupport.LoginResult start(GPCLogin login) throws Exception {
        AccountTestSupport.LoginResult result = new AccountTestSupport.LoginResult();
        login.start(result);
        return result;
    }

    private static int requests(String path) {
        return StandInServer.received(path).size();
    }

    /**
     * Parses in the default zone, matching the local "yyyy-MM-dd HH:mm:ss" form that
     * getTimeToVerify returns.
     */
    private static long millisOf(String localTime) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(localTime).getTime();
    }

    @Test
    public void startLogsANewDeviceInAsGuestAndLaterRestoresThatSession() throws Exception {
        AccountTestSupport.start();
        GPCLogin login = newLogin();

        GPCSession session = start(login).await().session;

        assertTrue(session.isValid());
        assertEquals(GPCLoginType.GUEST, session.getLoginType());
        assertSame(session, GPCSessionManager.sharedInstance().currentSession());
        // 29L keeps the product in long: 29 days is 2,505,600,000 ms, past Integer.MAX_VALUE
        // (2,147,483,647).
        assertTrue(millisOf(session.getTimeToVerify()) > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);

        int calls = requests("/ums/member/");
        AccountTestSupport.LoginResult again = start(login).await();
        assertTrue(again.exception.get().isNone());
        assertEquals(session.getUserId(), again.session.getUserId());
        assertEquals(session.getAccesskey(), again.session.getAccesskey());
        // An unchanged count means restoring the saved session made no request under this path.
        assertEquals(calls, requests("/ums/member/"));
        assertTrue(expired.isEmpty());
    }

    @Test
    public void aBoundDeviceLogsInToItsUserAndAnIllegalDeviceIdIsReplacedOnce() throws Exception {
        AccountTestSupport.start();
        GPCSession first = AccountTestSupport.loginNewGuest();
        GPCLogin login = newLogin();
        // Replaces the current session with an empty NONE one, so the next start has to log in
        // again instead of restoring.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.NONE, "", "", false, "", "", "");

        int guestLogins = requests("/ums/member/access_token/guest");
        GPCSession bound = start(login).await().session;
        assertEquals(first.getUserId(), bound.getUserId());
        assertNotEquals(first.getAccesskey(), bound.getAccesskey());
        // Exactly one more guest access-token request: the bound device gets a new key for the
        // first user's id.
        assertEquals(guestLogins + 1, requests("/ums/member/access_token/guest"));

        // A device without an id the server can take (915) gets a new UUID id, and a new guest.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.NONE, "", "", false, "", "", "");
        ModulesManager.dataCenterModule().setDeviceRegisterId(null);
        int creations = requests("/ums/member/guest");
        GPCSession fresh = start(login).await().session;
        assertTrue(fresh.isValid());
        assertNotEquals(first.getUserId(), fresh.getUserId());
        // Two more guest creation requests are expected, one before and one after the device id is
        // replaced.
        assertEquals(creations + 2, requests("/ums/member/guest"));
        assertFalse(ModulesManager.dataCenterModule().getGuestDeviceId().isEmpty());
    }

    @Test
    public void aSessionDueWithinTheHourIsRenewedAndAnExpiredOneGoesToTheDelegate() throws Exception {
        AccountTestSupport.start();
        GPCSession guest = AccountTestSupport.loginNewGuest();
        GPCSessionManager manager = GPCSessionManager.sharedInstance();
        GPCLogin login = newLogin();

        // The time to verify is a millisecond string 30 minutes (1,800,000 ms) ahead, inside the
        // hour, so start must renew it.
        manager.quickCreate(GPCLoginType.GUEST, guest.getUserId(), guest.getAccesskey(), false,
                String.valueOf(System.currentTimeMillis() + 30 * 60 * 1000), "", "", null);
        int checks = requests("/ums/member/access_token/get");
        GPCSession renewed = start(login).await().session;
        assertEquals(checks + 1, requests("/ums/member/access_token/get"));
        // Renewal keeps the key but pushes the time to verify out past 29 days again.
        assertEquals(guest.getAccesskey(), renewed.getAccesskey());
        assertTrue(millisOf(renewed.getTimeToVerify()) > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
        assertSame(renewed, manager.currentSession());

        // Past its time: the delegate is told, the listener is not.
        manager.quickCreate(GPCLoginType.GUEST, guest.getUserId(), guest.getAccesskey(), false,
                String.valueOf(System.currentTimeMillis() - 1000), "", "", null);
        AccountTestSupport.LoginResult pastDue = start(login);
        // The delegate is called asynchronously, so its count is polled; await() is not used
        // because the listener is never called here.
        AccountTestSupport.await(() -> expired.size() == 1);
        assertEquals(guest.getUserId(), expired.get(0).getUserId());
        assertNull(pastDue.exception.get());

        // Due, and the server no longer knows the key (910): the delegate is told, and the listener
        // gets the refusal.
        manager.quickCreate(GPCLoginType.GUEST, guest.getUserId(), "forgotten-key", false,
                String.valueOf(System.currentTimeMillis() + 60 * 1000), "", "", null);
        AccountTestSupport.LoginResult refused = start(login);
        AccountTestSupport.await(() -> expired.size() == 2);
        assertEquals("forgotten-key", expired.get(1).getAccesskey());
        assertEquals("111904", refused.await().exception.get().getCode());

        // A time to verify that is no time: the listener is told.
        manager.quickCreate(GPCLoginType.GUEST, guest.getUserId(), guest.getAccesskey(), false, "next week", "", "", null);
        // A time to verify that cannot be parsed fails with 111906 instead of being treated as due
        // or valid.
        assertEquals("111906", start(login).await().exception.get().getCode());
    }

    @Test
    public void startWithoutADelegateIsRefused() throws Exception {
        AccountTestSupport.start();
        try {
            // No setLoginDelegate call comes before start, which is what triggers the refusal.
            new GPCLogin(ModulesManager.getContext()).start(new AccountTestSupport.LoginResult());
            fail();
        } catch (Exception expected) {
            assertEquals("loginDelegate is null", expected.getMessage());
        }
    }

    @Test
    public void aThirdPartyAccountCreatesItsUserThenLogsInToIt() throws Exception {
        AccountTestSupport.start();
        GPCLogin login = newLogin();
        GPCThirdPartyAuthorizationProfile profile = AccountTestSupport.googlePlay("gp-1", "Ann");

        AtomicReference<Object[]> check = new AtomicReference<>();
        // The callback passes the error, the bound user id, a linked flag and a reviewing flag;
        // index 2 of the stored array is the linked flag.
        login.checkThirdPartyAccountHasBind(profile, (e, uid, linked, reviewing) -> check.set(new Object[]{e, uid, linked}));
        AccountTestSupport.await(() -> check.get() != null);
        assertFalse((Boolean) check.get()[2]);

        AccountTestSupport.LoginResult created = new AccountTestSupport.LoginResult();
        login.createAndLoginWithThirdPartyAuthorization(profile, created);
        GPCSession session = created.await().session;
        assertEquals(GPCLoginType.GOOGLE_PLAY, session.getLoginType());
        // The session from creation is marked as bound, while the plain login below is not.
        assertTrue(session.isHasBind());
        assertEquals("gp-1", session.getThirdPlatformId());

        check.set(null);
        login.checkThirdPartyAccountHasBind(profile, (e, uid, linked, reviewing) -> check.set(new Object[]{e, uid, linked}));
        AccountTestSupport.await(() -> check.get() != null);
        assertTrue((Boolean) check.get()[2]);
        // Once created, the check answers linked with the new user's id at index 1.
        assertEquals(session.getUserId(), check.get()[1]);

        AccountTestSupport.LoginResult loggedIn = new AccountTestSupport.LoginResult();
        login.loginWithThirdPartyAccount(profile, loggedIn);
        assertEquals(session.getUserId(), loggedIn.await().session.getUserId());
        assertFalse(loggedIn.session.isHasBind());
        // Logging in to the same user issues a new access key.
        assertNotEquals(session.getAccesskey(), loggedIn.session.getAccesskey());
    }

    @Test
    public void thirdPartyLoginsThatTheServerRefusesCarryItsCode() throws Exception {
        AccountTestSupport.start();
        GPCLogin login = newLogin();

        AccountTestSupport.LoginResult unknown = new AccountTestSupport.LoginResult();
        login.loginWithThirdPartyAccount(AccountTestSupport.googlePlay("nobody", "N"), unknown);
        GPCException e = unknown.await().exception.get();
        // An account the server does not know fails with 110404 and base 10003, and no session is
        // delivered.
        assertEquals("110404", e.getCode());
        assertEquals("10003", e.getBaseErrorCode());
        assertNull(unknown.session);

        AccountTestSupport.LoginResult badToken = new AccountTestSupport.LoginResult();
        // A profile whose payload is an empty JSON object is refused with 111204 and base 10002.
        login.createAndLoginWithThirdPartyAuthorization(new GPCThirdPartyAuthorizationProfile("googleplay", "{}"), badToken);
        assertEquals("111204", badToken.await().exception.get().getCode());
        assertEquals("10002", badToken.exception.get().getBaseErrorCode());
    }

    @Test
    public void bindingAThirdPartyAccountBoundToAnotherUserAnswersThatUser() throws Exception {
        AccountTestSupport.start();
        GPCThirdPartyAuthorizationProfile profile = AccountTestSupport.googlePlay("gp-bind", "Bea");
        GPCSession owner = AccountTestSupport.loginNewGuest();
        AtomicReference<Object[]> bound = new AtomicReference<>();

        // Binds directly through AccountServiceAGImpl using the owner's access key, outside
        // GPCLogin.
        new AccountServiceAGImpl().bindToThirdPartyAccount(owner.getAccesskey(), profile,
                (e, boundUserId, binding) -> bound.set(new Object[]{e, boundUserId, binding}));
        AccountTestSupport.await(() -> bound.get() != null);
        assertTrue(((GPCException) bound.get()[0]).isNone());
        GPCUserBindingProfile binding = (GPCUserBindingProfile) bound.get()[2];
        assertEquals("googleplay", binding.getType());
        assertEquals("gp-bind", binding.getKey());
        assertEquals("Bea", binding.getDisplayName());

        // Resetting the device id to a new UUID makes the next guest a different user, as the
        // following assertion confirms.
        ModulesManager.deviceIdModule().resetDeviceRegisterIdWithUUID();
        GPCSession other = AccountTestSupport.loginNewGuest();
        assertNotEquals(owner.getUserId(), other.getUserId());
        bound.set(null);
        new AccountServiceAGImpl().bindToThirdPartyAccount(other.getAccesskey(), profile,
                (e, boundUserId, b) -> bound.set(new Object[]{e, boundUserId, b}));
        AccountTestSupport.await(() -> bound.get() != null);
        assertEquals("111411", ((GPCException) bound.get()[0]).getCode());
        assertEquals("12204", ((GPCException) bound.get()[0]).getBaseErrorCode());
        // Binding an account already held by another user fails with 111411 and base 12204; the
        // callback names that user and carries no binding profile.
        assertEquals(owner.getUserId(), bound.get()[1]);
        assertNull(bound.get()[2]);
    }
}
