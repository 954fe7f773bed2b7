/*
 * Tests gateway request signing. APIGatewayDefaultHeadersBuilder turns a request into signature
 * headers using an APIGatewayConfigProxy (game id, secret key, token) and a CompatProxy (server
 * clock, guest device id). APIGatewayHTTPServiceCallback sits between the answer and the caller's
 * callback and tells a handler when the date is rejected. The config and clock helpers build those
 * two proxies, and signingClient merges the builder's headers into each request from inside an
 * interceptor, so the signing is applied to the request as the client sends it. The /ops/gateway
 * routes check what they receive, and the echo route returns the values it read.
 */
package com.garbelix.operations.migrate.service.request.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.operations.migrate.IdsManager;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport.Capture;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.HTTPInterceptor;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.standin.OperationsRoutes;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class APIGatewayDefaultHeadersBuilderTest {

    @Before
    public void setUp() throws Exception {
        // The returned application is not used here; the call is kept for the setup it performs
        // before each test.
        OpsServiceTestSupport.start();
    }

    /**
     * Game id and token are fixed and only the secret varies, so a test can sign with the matching
     * key or with a wrong one.
     */
    private static APIGatewayConfigProxy config(final String secret) {
        return new APIGatewayConfigProxy() {
            @Override
            public String getGameId() {
                return "10250101021";
            }

            @Override
            public String getSecretKey() {
                return secret;
            }

            @Override
            public String getToken() {
                return OperationsRoutes.GATEWAY_TOKEN;
            }
        };
    }

    /**
     * Server time is the local clock plus offsetMs, so a negative offset pushes the signed date
     * into the past; the guest device id never changes.
     */
    private static APIGatewayDefaultHeadersBuilder.CompatProxy clock(final long offsetMs) {
        return new APIGatewayDefaultHeadersBuilder.CompatProxy() {
            @Override
            public long getServerTime() {
                return System.currentTimeMillis() + offsetMs;
            }

            @Override
            public String getGuestDeviceId() {
                return "guest-device";
            }
        };
    }

    /** A client that signs every request it sends, as a gateway service does. */
    private static HTTPClientImpl signingClient(final APIGatewayHeadersBuilder signer) {
        HTTPClientImpl client = new HTTPClientImpl();
        // This is the only interceptor on the client, so its priority of 0 orders nothing.
        client.addHTTPInterceptor(new HTTPInterceptor() {
            @Override
            public void interceptRequest(HTTPRequest request) {
                // The map that build returns is merged into the request headers just before
                // sending.
                request.getHeaders().addHeaders(signer.build(request));
            }

            @Override
            public void interceptResponse(HTTPRequest request, HTTPResponse response) {
            }

            @Override
            public void interceptException(HTTPRequest request, HTTPException exception) {
            }

            @Override
            public int priority() {
                return 0;
            }
        });
        return client;
    }

    /**
     * POST with the map body a=b, so the signer has a body to digest.
     */
    private static HTTPResponse postToGateway(APIGatewayHeadersBuilder signer) throws Exception {
        return signingClient(signer).request(new HTTPRequest.Builder()
                .url(StandInServer.BASE_URL + "/ops/gateway/echo")
                .method("POST")
                .body(new HTTPRequestStringBody(Collections.singletonMap("a", "b")))
                .build()).execute();
    }

    // Job: the gateway accepts the signature, the digest and the date; the udid is the UIID.
    @Test
    public void gatewayAcceptsTheSignedRequest() throws Exception {
        // Correct secret and no clock offset, so the gateway answers 200.
        HTTPResponse response = postToGateway(new APIGatewayDefaultHeadersBuilder(config(OperationsRoutes.GATEWAY_SECRET), clock(0)));

        assertEquals(200, response.getCode());
        JSONObject data = new JSONObject(response.getBody().getString()).getJSONObject("data");
        // The echo reports what the gateway read: udid, the family alias and the game id, each
        // compared with its source.
        assertEquals(IdsManager.sharedInstance().getUIID(), data.getString("udid"));
        assertEquals(ModulesManager.getFamilyUrlManager().getIdAlias(), data.getString("family"));
        assertEquals("10250101021", data.getString("game_id"));
        // signed names the headers covered by the signature: digest is among them and the trace id
        // is not.
        assertTrue(data.getString("signed").contains("digest"));
        assertFalse(data.getString("signed").contains("x-gpc-trace-id"));
    }

    // Job: a 401 for an invalid date is passed on, then the handler is told.
    @Test
    public void invalidDateAnswerReachesTheHandler() throws Exception {
        // Records the order in which the caller's callback and the date handler are called.
        final List<String> events = new ArrayList<>();
        final Capture original = new Capture() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                // super keeps the capture's own recording in place, which the await below relies
                // on.
                super.onResponse(request, response);
                events.add("response " + response.getCode());
            }
        };
        APIGatewayConfigProxy config = config(OperationsRoutes.GATEWAY_SECRET);
        // The wrapper takes the caller's callback, the date handler and the same config used for
        // signing.
        APIGatewayHTTPServiceCallback callback = new APIGatewayHTTPServiceCallback(original, new APIGatewayHTTPServiceCallback.Handler() {
            @Override
            public void onInvalidDate() {
                events.add("invalid date");
            }
        }, config);

        // A clock two hours behind (-2 * 3600 * 1000 = -7,200,000 ms) makes the gateway reject the
        // date.
        new SingleLinkImpl(StandInServer.BASE_URL, signingClient(new APIGatewayDefaultHeadersBuilder(config, clock(-2 * 3600 * 1000L))))
                .post("/ops/gateway/date", null, Collections.singletonMap("a", "b"), callback);

        original.await();
        // The caller sees the 401 first, and only then is the handler told.
        assertEquals(java.util.Arrays.asList("response 401", "invalid date"), events);
    }

    @Test
    public void wrongKeyIsRefusedWithoutDateHandling() throws Exception {
        final List<String> events = new ArrayList<>();
        Capture original = new Capture();
        // A wrong secret makes the signature fail, and that 401 is not a date error.
        APIGatewayConfigProxy config = config("not-the-key");
        APIGatewayHTTPServiceCallback callback = new APIGatewayHTTPServiceCallback(original, new APIGatewayHTTPServiceCallback.Handler() {
            @Override
            public void onInvalidDate() {
                events.add("invalid date");
            }
        }, config);

        // SingleLinkSyncImpl answers before post returns, so no await is needed.
        new SingleLinkSyncImpl(StandInServer.BASE_URL, signingClient(new APIGatewayDefaultHeadersBuilder(config, clock(0))))
                .post("/ops/gateway/key", null, Collections.singletonMap("a", "b"), callback);

        assertEquals(401, original.response.getCode());
        // The handler stays silent for a 401 that the date did not cause.
        assertTrue(events.isEmpty());
    }

    // GET carries no Digest; the internal flag drops the digest and is not sent.
    @Test
    public void digestOnlyForBodiesThatAreNotFlagged() throws Exception {
        // build is called directly here, outside any client.
        APIGatewayDefaultHeadersBuilder signer = new APIGatewayDefaultHeadersBuilder(config(OperationsRoutes.GATEWAY_SECRET), clock(0));
        HTTPRequest get = new HTTPRequest.Builder().url(StandInServer.BASE_URL + "/ops/gateway/get").build();
        // The flag asks the builder to leave out the digest even though the request has a body.
        HTTPRequest flagged = new HTTPRequest.Builder().url(StandInServer.BASE_URL + "/ops/gateway/flag").method("POST")
                .headers(Collections.singletonMap("flag_ignore_apigateway_digest", "1"))
                .body(new HTTPRequestStringBody("{}")).build();

        Map<String, String> getHeaders = signer.build(get);
        Map<String, String> flaggedHeaders = signer.build(flagged);

        // A GET without a body gets no Digest.
        assertNull(getHeaders.get("Digest"));
        assertNull(flaggedHeaders.get("Digest"));
        // build removes the flag from the request itself, so it is never sent.
        assertNull(flagged.getHeaders().get("flag_ignore_apigateway_digest"));
        assertEquals(IdsManager.sharedInstance().getUIID(), getHeaders.get("x-gpc-udid"));
        // The trace id is 16 characters long.
        assertEquals(16, getHeaders.get("x-gpc-trace-id").length());
        // The same signer's headers for a GET pass the gateway check.
        assertEquals(200, signingClient(signer).request(get).execute().getCode());
    }
}
