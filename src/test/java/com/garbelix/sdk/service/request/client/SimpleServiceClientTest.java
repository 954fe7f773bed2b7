/*
 * Tests the deprecated SimpleServiceClient, built from a base URL, version, app id and url id. A
 * request to the test server's client route is sent signed, with common headers. The code query
 * parameter sets the answer: code 0 comes back as success and 120 as a business error. A missing
 * route comes back as an HTTP failure with its status. Outcome records which of the three listener
 * methods ran.
 */
package com.garbelix.sdk.service.request.client;

import static com.garbelix.sdk.service.SdkServiceTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.garbelix.sdk.service.SdkServiceTestSupport;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.standin.StandInServer;
import com.garbelix.util.HttpParamsSigner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SimpleServiceClientTest {

    @SuppressWarnings("deprecation")
    private SimpleServiceClient client;

    @Before
    @SuppressWarnings("deprecation")
    public void setUp() throws Exception {
        SdkServiceTestSupport.start();
        client = new SimpleServiceClient(StandInServer.BASE_URL + "/sdk/client", "2.4", "app-7", "url-3");
    }

    @Test
    public void reachesItsPathSignedWithTheCommonHeads() throws Exception {
        Outcome outcome = get("/profile", "0");

        assertEquals("success", outcome.kind);
        StandInServer.Request sent = StandInServer.received("/sdk/client/profile").get(0);
        // Rebuilds the map the client signs: the query parameters plus resource, app_id, url_id,
        // version and the timestamp sent in the header.
        Map<String, String> signed = new HashMap<>(sent.query);
        signed.put("resource", "/profile");
        signed.put("app_id", "app-7");
        signed.put("url_id", "url-3");
        signed.put("version", "2.4");
        signed.put("timestamp", sent.headers.get("x-gpc-timestamp"));
        // Signing with the keys in ascending order must give the x-gpc-sign header the client
        // sent.
        assertEquals(new HttpParamsSigner().signByOrderAsc(signed), sent.headers.get("x-gpc-sign"));
        assertEquals("app-7", sent.headers.get("x-gpc-app-id"));
    }

    @Test
    public void businessErrorsAndHttpFailuresAreToldApart() throws Exception {
        Outcome business = get("/order", "120");
        assertEquals("business", business.kind);
        // The business error gives the code from the response, 120.
        assertEquals(120, business.code);

        Outcome notFound = new Outcome();
        new SimpleServiceClient(StandInServer.BASE_URL + "/sdk/nowhere", "2.4", "app-7", "url-3")
                .post("/x", new HashMap<>(), null, notFound);
        await(() -> notFound.kind != null);
        assertEquals("fail", notFound.kind);
        // onFail gets the HTTP status, 404, not a business code.
        assertEquals(404, notFound.code);
    }

    private Outcome get(String path, String code) throws InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);
        Outcome outcome = new Outcome();
        client.get(path, params, new GPCDefaultRequestHeaders(), outcome);
        // Waits until one listener method has set kind.
        await(() -> outcome.kind != null);
        return outcome;
    }

    /**
     * Each listener method sets kind last, so code is already set when a waiting test sees kind.
     */
    private static class Outcome implements ServiceClientResponseListener {
        String kind;
        int code;

        @Override
        public void onSuccess(JSONObject response) {
            kind = "success";
        }

        @Override
        public void onBusinessError(int errorCode, JSONObject response) {
            code = errorCode;
            kind = "business";
        }

        @Override
        public void onFail(int code) {
            this.code = code;
            kind = "fail";
        }
    }
}
