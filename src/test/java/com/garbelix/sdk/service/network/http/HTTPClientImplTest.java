/*
 * Tests the retry behaviour of the HTTP client against the test server's flaky route. The route
 * counts requests by the key query parameter, and a fresh key's first attempt fails with 503 while
 * a second attempt succeeds. get sends one request, waits for the callback and returns its status.
 * The per-key request counts show how many attempts each retry strategy and network state allowed.
 */
package com.garbelix.sdk.service.network.http;

import static com.garbelix.sdk.service.SdkServiceTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.SdkServiceTestSupport;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HTTPClientImplTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkServiceTestSupport.start();
    }

    @Test
    public void aFailedAttemptIsTriedOnceMore() throws Exception {
        // With no strategy given, the default allows one failed attempt to be retried, so the 503
        // turns into 200.
        Answer answer = get(ModulesManager.serviceFactory().createService(), StandInServer.BASE_URL + "/sdk/flaky/", "once", null);

        assertEquals(Integer.valueOf(200), answer.status);
        assertEquals(2, StandInServer.received("/sdk/flaky/").stream().filter(r -> "once".equals(r.query.get("key"))).count());
    }

    @Test
    public void noRetryWhenTheStrategyClosesItOrTheNetworkIsDown() throws Exception {
        ILegacyServiceClient gateway = ModulesManager.serviceFactory().getServiceRefactor();
        // CLOSE makes one attempt, so the first 503 is returned.
        assertEquals(Integer.valueOf(503), get(gateway, "/sdk/flaky/", "closed", HTTPRetryStrategy.CLOSE).status);
        // IMMEDIATELY_ONCE retries at once and gets the 200.
        assertEquals(Integer.valueOf(200), get(gateway, "/sdk/flaky/", "immediately", HTTPRetryStrategy.IMMEDIATELY_ONCE).status);

        // With the network reported as down, the default strategy does not retry.
        SdkServiceTestSupport.setNetworkAvailable(app, false);
        assertEquals(Integer.valueOf(503), get(ModulesManager.serviceFactory().createService(),
                StandInServer.BASE_URL + "/sdk/flaky/", "offline", null).status);

        for (String key : new String[]{"closed", "immediately", "offline"}) {
            long sent = StandInServer.received("/sdk/flaky/").stream().filter(r -> key.equals(r.query.get("key"))).count();
            // "immediately" took two requests; "closed" and "offline" took one each.
            assertEquals(key, "immediately".equals(key) ? 2 : 1, sent);
        }
    }

    private static class Answer {
        Integer status;
        GPCException exception;
    }

    private static Answer get(ILegacyServiceClient client, String url, String key, HTTPRetryStrategy strategy)
            throws InterruptedException {
        final Answer answer = new Answer();
        ILegacyServiceClient.GeneralRequestListener listener = (exception, status, body) -> {
            answer.exception = exception;
            answer.status = status;
        };
        // A null strategy selects the overload without timeouts or a strategy, so the client uses
        // its defaults.
        if (strategy == null) {
            client.getRequest(url, Collections.singletonMap("key", key), null, listener);
        } else {
            client.getRequest(url, Collections.singletonMap("key", key), 5000, 5000, strategy, null, listener);
        }
        await(() -> answer.status != null);
        return answer;
    }
}
