/*
 * Tests the web SSO token of GPCSession against the server started by AccountTestSupport.start,
 * counting calls to /ums/member/sso_token through StandInServer.received. request wraps the
 * listener form of requestSSOTokenForWeb, pumps the main looper until it answers, and returns
 * {exception, token}. The tests check that a token from the login or from one fetch is reused and
 * stored, and that a lapsed token is renewed. They also check that the old token is handed back
 * when renewal is refused, and that with no token the request fails with code 115004 in each
 * callback form.
 */
package com.garbelix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenCompatProxy;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenDefaultCompatProxy;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenException;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCSessionTest {

    /** The exception and the token a request gave. */
    private static Object[] request(GPCSession session) throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The cast selects the listener overload; the method also takes a FetchTokenCallback, used
        // further down.
        session.requestSSOTokenForWeb("test", (GPCSession.GPCRequestSSOTokenForWebListener)
                (e, token) -> answer.set(new Object[]{e, token}));
        AccountTestSupport.await(() -> answer.get() != null);
        return answer.get();
    }

    private static int requests() {
        return StandInServer.received("/ums/member/sso_token").size();
    }

    @Test
    public void aWebSSOTokenIsRequestedOnceAndKeptWhileValid() throws Exception {
        AccountTestSupport.start();
        GPCSession guest = AccountTestSupport.loginNewGuest();
        int before = requests();
        // The login's answer carried one.
        assertEquals(guest.getWebSSOToken(), request(guest)[1]);
        assertFalse(guest.getWebSSOToken().isEmpty());

        // The game's session carries none: it is asked for once.
        GPCSession session = GPCSessionManager.sharedInstance().quickCreate(
                GPCLoginType.GUEST, guest.getUserId(), guest.getAccesskey(), false, "", "", "");
        assertEquals("", session.getWebSSOToken());
        Object[] first = request(session);
        assertTrue(((GPCException) first[0]).isNone());
        assertNotEquals(guest.getWebSSOToken(), first[1]);
        assertEquals(first[1], request(session)[1]);
        // Three requests made one call: the guest's token came from its login, and the session's
        // second request reused the first fetch.
        assertEquals(before + 1, requests());

        // Restoring returns the fetched token, so it was stored with the session.
        assertEquals(first[1], GPCSessionManager.sharedInstance().restoreAsCurrent().getWebSSOToken());
    }

    @Test
    public void aLapsedTokenIsRenewedOrStandsInWhenNoNewOneCanBeHad() throws Exception {
        AccountTestSupport.start();
        GPCSession guest = AccountTestSupport.loginNewGuest();
        GPCSessionManager manager = GPCSessionManager.sharedInstance();
        // One second in the past, so the token passed in below has already lapsed.
        long lapsed = System.currentTimeMillis() - 1000;

        GPCSession renewable = manager.quickCreate(GPCLoginType.GUEST, guest.getUserId(), guest.getAccesskey(),
                false, "", "", "", new GPCSSOToken(guest.getAccesskey(), "old-sso", lapsed));
        int before = requests();
        Object[] renewed = request(renewable);
        // The lapsed token causes exactly one new call, which returns a fresh token.
        assertEquals(before + 1, requests());
        assertNotEquals("old-sso", renewed[1]);

        GPCSession refused = manager.quickCreate(GPCLoginType.GUEST, guest.getUserId(), "unknown-key",
                false, "", "", "", new GPCSSOToken("unknown-key", "old-sso", lapsed));
        Object[] standIn = request(refused);
        assertTrue(((GPCException) standIn[0]).isNone());
        // Renewal fails for this key, yet no error is reported and the lapsed "old-sso" is handed
        // back.
        assertEquals("old-sso", standIn[1]);

        GPCSession none = manager.quickCreate(GPCLoginType.GUEST, guest.getUserId(), "unknown-key", false, "", "", "");
        Object[] failed = request(none);
        assertEquals("115004", ((GPCException) failed[0]).getCode());
        // With no token to fall back on, the request fails with 115004 and a null token.
        assertNull(failed[1]);

        // The other forms of the request say the same.
        AtomicReference<Object[]> viaProxy = new AtomicReference<>();
        // The proxy call takes no session; its failure here matches that of none, the last session
        // quickCreate made current.
        new GPCSSOTokenDefaultCompatProxy().getSSOTokenForWeb(
                (GPCSSOTokenCompatProxy.GPCGetWebSSOTokenListener) (e, token) -> viaProxy.set(new Object[]{e, token}));
        AtomicReference<GPCException> viaCallback = new AtomicReference<>();
        none.requestSSOTokenForWeb("test", new GPCSessionManager.FetchTokenCallback() {
            @Override
            public void onFetchSuccess(String ssoToken) {
                viaCallback.set(GPCException.noneException());
            }

            @Override
            public void onFetchFailure(GPCException exception) {
                viaCallback.set(exception);
            }
        });
        // Both answers come through the main looper, so the wait covers the two of them together.
        AccountTestSupport.await(() -> viaProxy.get() != null && viaCallback.get() != null);
        assertTrue(((GPCSSOTokenException) viaProxy.get()[0]).isOccurred());
        assertNull(viaProxy.get()[1]);
        assertEquals("115004", viaCallback.get().getCode());
    }
}
