package com.garbelix.sdk.service.request.prefixe;

import static com.garbelix.sdk.service.SdkServiceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.SdkServiceTestSupport;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GPCServiceCallImplTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkServiceTestSupport.start();
        // The closed host is listed first, so a call that reaches the served host shows the list
        // was walked past a host that refuses connections.
        SdkServiceTestSupport.postGatewayServerList("general", "2024-01-01",
                SdkServiceTestSupport.closedHost(), SdkServiceTestSupport.serverHost());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void oldPrefixCallFailsOverAndReachesItsPathWithItsHeads() throws Exception {
        Finished finished = new Finished();
        GPCServiceRequest request = new GPCServiceRequestAGBuilder("/sdk/client/client/legacy")
                .parameters(Collections.singletonMap("code", "0"))
                .method(GPCServiceRequest.RequestMethod.GET)
                .requestFinishListener(finished)
                .build();

        // The call is built directly with an app id, and that app id must come back as the
        // x-gpc-app-id header checked below.
        new GPCServiceCallImpl(app, "app-7", "url-3").call(request);
        finished.await();

        // On success the listener still receives an exception object that only reports nothing
        // occurred, which is why await can use a non-null exception as its finish signal.
        assertFalse(finished.exception.isOccurred());
        assertEquals(0, new JSONObject(finished.response).getJSONObject("error").getInt("code"));
        // Index 0 is the first request the server recorded for this path.
        StandInServer.Request sent = StandInServer.received("/sdk/client/client/legacy").get(0);
        assertEquals("UTF-8", sent.headers.get("charset"));
        assertNotNull(sent.headers.get("user-agent"));
        assertEquals("app-7", sent.headers.get("x-gpc-app-id"));
        assertNotNull(sent.headers.get("x-gpc-sign"));
    }

    @Test
    public void serviceCallSendsTheBodyAsFormSignedThroughTheGateway() throws Exception {
        Finished finished = new Finished();
        // Goes through the factory's service call instead of a constructed instance, so the route
        // the factory sets up is exercised.
        ModulesManager.serviceFactory().getServiceCall().call(new GPCServiceRequestAGBuilder("/sdk/echo/call")
                .parameters(Collections.singletonMap("page", "2"))
                .body(Collections.singletonMap("name", "x"))
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(finished)
                .build());
        finished.await();

        assertFalse(finished.exception.isOccurred());
        // The trace id returned with the response must be exactly 16 characters long.
        assertEquals(16, finished.extraData.getTraceId().length());
        StandInServer.Request sent = StandInServer.received("/sdk/echo/call").get(0);
        // Parameters travel in the query string, while the body map arrives form-encoded, as the
        // next assertion reads it.
        assertEquals("2", sent.query.get("page"));
        assertEquals("x", sent.form().get("name"));
        assertNotNull(sent.headers.get("authorization"));
    }

    /**
     * Keeps the last onFinished arguments so the test thread can read them once await returns.
     */
    private static class Finished implements GPCServiceRequest.GPCServiceRequestFinishListener {
        GPCException exception;
        String response;
        GPCServiceRequest.ResponseExtraData extraData;

        @Override
        public void onFinished(GPCException exception, String response, GPCServiceRequest.ResponseExtraData extraData) {
            // exception is assigned last because await treats a non-null exception as completion,
            // so response and extraData are already set when it returns.
            this.response = response;
            this.extraData = extraData;
            this.exception = exception;
        }

        void await() throws InterruptedException {
            // The condition only turns true once onFinished has stored a non-null exception.
            SdkServiceTestSupport.await(() -> exception != null);
        }
    }
}
