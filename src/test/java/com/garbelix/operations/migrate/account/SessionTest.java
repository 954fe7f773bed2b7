/*
 * Robolectric tests of Session's web SSO token requests against StandInServer. A token is first
 * fetched with an access key and then served from the cache; a stale token held by the Session is
 * returned when the refresh fails; and when no token is held, refusals become fixed error codes.
 * The last test calls SessionServiceImpl directly. The listener writes into one-element arrays,
 * which request() clears before each call and then waits on while the main looper runs.
 */
package com.garbelix.operations.migrate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.migrate.account.service.RequestSSOTokenListener;
import com.garbelix.operations.migrate.account.service.SessionServiceImpl;
import com.garbelix.operations.migrate.account.ssotoken.SSOToken;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.service.request.cgi.builder.ServiceRequestAGBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Arrays held in final fields let the anonymous listener store the outcome.
     */
    private final GPCException[] error = new GPCException[1];
    private final String[] token = new String[1];

    private final Session.RequestSSOTokenForWebListener listener = new Session.RequestSSOTokenForWebListener() {
        @Override
        public void onComplete(GPCException exception, String ssoToken) {
            error[0] = exception;
            token[0] = ssoToken;
        }
    };

    @Before
    public void setUp() throws Exception {
        OpsTestSupport.start();
    }

    /** A guest account of this device, through the signed gateway: its access token. */
    private static String guestAccessToken() throws Exception {
        final String[] body = new String[1];
        // A failed call leaves "failed" and the error code in place of JSON, so the parse below
        // throws instead of the wait running out.
        ModulesManager.serviceFactory().getServiceCall().call(new ServiceRequestAGBuilder("/ums/member/guest")
                .method(ServiceRequest.RequestMethod.POST)
                .requestFinishListener(new ServiceRequest.ServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException exception, String resultString) {
                        body[0] = exception.isOccurred() ? "failed " + exception.getReadableUniqueCode() : resultString;
                    }
                }).build());
        OpsTestSupport.await(() -> body[0] != null);
        return new JSONObject(body[0]).getJSONObject("data").getString("access_token");
    }

    private void request(Session session) throws Exception {
        // The wait watches error[0]; without clearing it, a second request would seem to finish at
        // once.
        error[0] = null;
        session.requestSSOTokenForWeb("test", listener);
        OpsTestSupport.await(() -> error[0] != null);
    }

    // Job: the token is requested with the access key, then served from the cache while valid.
    @Test
    public void tokenIsRequestedThenCached() throws Exception {
        Session session = new Session();
        session.setAccesskey(guestAccessToken());
        // The count of earlier requests is taken first, so only this test's requests are compared.
        int before = StandInServer.received("/ums/member/sso_token").size();

        request(session);
        assertFalse(error[0].isOccurred());
        assertTrue(token[0].startsWith("sso-"));
        assertTrue(session.getSsoToken().isValid());
        String first = token[0];

        request(session);
        assertEquals(first, token[0]);
        // Only one request reached the server, so the second token came from the cache.
        assertEquals(before + 1, StandInServer.received("/ums/member/sso_token").size());
    }

    // Job: when the refresh fails, the stale token that is still held is handed back.
    @Test
    public void staleTokenIsReturnedWhenTheServerFails() throws Exception {
        Session session = new Session();
        session.setAccesskey("unknown-access-key");
        // An expires_in of -1 makes the held token already expired, and the unknown access key
        // makes its refresh fail.
        session.setSsoToken(SSOToken.createFormJson("unknown-access-key",
                new JSONObject().put("sso_token", "stale-token").put("expires_in", -1)));

        request(session);

        assertFalse(error[0].isOccurred());
        assertEquals("stale-token", token[0]);
    }

    @Test
    public void withoutATokenAServerRefusalBecomes115004OverItsCode() throws Exception {
        Session session = new Session();
        session.setAccesskey("unknown-access-key");

        request(session);

        assertEquals("115004", error[0].getCode());
        assertEquals("10", error[0].getSituation());
        assertEquals("115004-910", error[0].getReadableUniqueCode());
        assertNull(token[0]);
    }

    @Test
    public void withoutATokenAGatewayRefusalBecomes115003() throws Exception {
        // A wrong signing key makes the gateway refuse the request, which is reported as 115003
        // with situation 20.
        ModulesManager.configuration().setSecretKey("not-the-family-key");
        Session session = new Session();
        session.setAccesskey("any");

        request(session);

        assertEquals("115003-6000", error[0].getReadableUniqueCode());
        assertEquals("20", error[0].getSituation());
    }

    @Test
    public void umsServiceGivesATokenAndRefusesAMissingAccessKey() throws Exception {
        final SSOToken[] tokens = new SSOToken[2];
        final GPCException[] errors = new GPCException[2];
        // Each index is final, so the listener can capture it; each call is awaited before the
        // next one starts.
        for (final int i : new int[]{0, 1}) {
            new SessionServiceImpl().requestSSOToken(i == 0 ? "some-access-key" : "", new RequestSSOTokenListener() {
                @Override
                public void onFinished(GPCException exception, SSOToken ssoToken) {
                    errors[i] = exception;
                    tokens[i] = ssoToken;
                }
            });
            OpsTestSupport.await(() -> errors[i] != null);
        }

        assertFalse(errors[0].isOccurred());
        assertTrue(tokens[0].isValid());
        // SessionServiceImpl reads "data" without looking at the envelope's code: a refusal
        // carries no data object, so it reads as invalid JSON.
        assertEquals("115005-5001", errors[1].getReadableUniqueCode());
    }
}
