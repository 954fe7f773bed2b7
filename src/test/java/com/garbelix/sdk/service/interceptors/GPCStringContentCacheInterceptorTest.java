/*
 * Tests GPCStringContentCacheInterceptor on a service client. It stores a body with its etag and
 * sends the etag on the next request. When the server answers 304 or cannot be reached, the
 * interceptor gives back the stored body. getWithCache calls getRequestWithCache with retries
 * closed and waits for the callback. One test uses a second client pointed at a closed port to
 * show the cached body outliving the request that stored it. It also shows that a plain getRequest
 * takes no part in the cache.
 */
package com.garbelix.sdk.service.interceptors;

import static com.garbelix.sdk.service.SdkServiceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.SdkServiceTestSupport;
import com.garbelix.sdk.service.helper.prefixengine.ag.APIGatewayCacheURLBuilder;
import com.garbelix.sdk.service.network.http.HTTPRetryStrategy;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.service.request.general.LegacyServiceClient;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.familyurl.FamilyApisUrlMatcher;
import com.garbelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GPCStringContentCacheInterceptorTest {

    /**
     * Same query on every request, so the cache entries match.
     */
    private static final Map<String, String> QUERY = Collections.singletonMap("page", "1");

    private ILegacyServiceClient client;

    @Before
    public void setUp() throws Exception {
        SdkServiceTestSupport.start();
        client = ModulesManager.serviceFactory().getService();
        // The interceptor added here serves every request made through client.
        client.addHTTPInterceptor(new GPCStringContentCacheInterceptor());
    }

    @Test
    public void secondRequestSendsTheEtagAndGetsTheCachedBodyOn304() throws Exception {
        Answer first = getWithCache(client, "/sdk/etag/cards");
        Answer second = getWithCache(client, "/sdk/etag/cards");

        List<StandInServer.Request> sent = StandInServer.received("/sdk/etag/cards");
        assertEquals(2, sent.size());
        // String.valueOf turns a missing header into "null", so the first request passes when the
        // header is absent or is not a quoted etag.
        assertFalse(String.valueOf(sent.get(0).headers.get("if-none-match")).startsWith("\""));
        assertTrue(sent.get(1).headers.get("if-none-match").startsWith("\""));
        // The second answer is reported as 200 with a body equal to the first answer's, and the
        // same text is given as the cache.
        assertEquals(Integer.valueOf(200), second.status);
        assertEquals(first.body, second.body);
        assertEquals(first.body, second.cache);
    }

    @Test
    public void cachedBodyIsGivenWhenTheServerCannotBeReachedAndOnlyOptedInRequestsUseIt() throws Exception {
        Answer fresh = getWithCache(client, "/sdk/etag/items");
        // A gateway client whose only prefix is a closed loopback port, so every request to it
        // fails to connect.
        ILegacyServiceClient offline = new LegacyServiceClient(ModulesManager.serviceFactory().createAPIGatewayService(
                new APIGatewayCacheURLBuilder(new FamilyApisUrlMatcher(Collections.singletonList(
                        "http://" + SdkServiceTestSupport.closedHost())))));
        // A new interceptor instance still finds the body stored through the first client.
        offline.addHTTPInterceptor(new GPCStringContentCacheInterceptor());

        Answer failed = getWithCache(offline, "/sdk/etag/items");
        // Code 4000 is the failure code for a server that cannot be reached; the stored body still
        // comes with it.
        assertEquals("4000", failed.exception.getCode());
        assertEquals(fresh.body, failed.cache);

        final Integer[] status = new Integer[1];
        // A plain getRequest does not use the cache.
        client.getRequest("/sdk/etag/items", QUERY, null, (exception, code, body) -> status[0] = code);
        await(() -> status[0] != null);
        List<StandInServer.Request> sent = StandInServer.received("/sdk/etag/items");
        // Only the last request is checked: the plain one, which sent no etag.
        assertNull(sent.get(sent.size() - 1).headers.get("if-none-match"));
        assertEquals(Integer.valueOf(200), status[0]);
    }

    private static class Answer {
        GPCException exception;
        Integer status;
        String body;
        String cache;
    }

    private static Answer getWithCache(ILegacyServiceClient client, String path) throws InterruptedException {
        final Answer answer = new Answer();
        // 5000 ms timeouts and HTTPRetryStrategy.CLOSE, so a failure comes back after one attempt.
        client.getRequestWithCache(path, QUERY, 5000, 5000, HTTPRetryStrategy.CLOSE, null, (exception, status, body, cache) -> {
            answer.exception = exception;
            answer.body = body;
            answer.cache = cache;
            answer.status = status;
        });
        // Waits on status, so a failed request must also give a non-null status.
        await(() -> answer.status != null);
        return answer;
    }
}
