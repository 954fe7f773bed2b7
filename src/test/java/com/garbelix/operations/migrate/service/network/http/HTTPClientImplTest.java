/*
 * Tests HTTPClientImpl's transport rules against StandInServer: a single retry after a failed
 * answer, which either the request config or a lost network turns off. Also covered are HEAD
 * requests, a stream body for binary answers, HTTPException codes when no answer arrives or the
 * method is not handled, and the order in which interceptors run. Requests go out either through
 * execute(), which blocks and then returns or throws, or through enqueue() with a Capture that is
 * awaited afterwards. Every test shares the /ops/flaky route, so each one tags its requests with a
 * UUID key and counts only its own.
 */
package com.garbelix.operations.migrate.service.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.garbelix.operations.migrate.service.OpsServiceTestSupport;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport.Capture;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseStreamBody;
import com.garbelix.operations.migrate.service.request.api.SingleLinkImpl;
import com.garbelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HTTPClientImplTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = OpsServiceTestSupport.start();
    }

    /**
     * GET to the flaky route with the key as a query parameter; a null config leaves the default
     * retry rule in force.
     */
    private static HTTPRequest flaky(String key, HTTPRequestConfig config) {
        return new HTTPRequest.Builder()
                .url(StandInServer.BASE_URL + "/ops/flaky", Collections.singletonMap("key", key))
                .requestConfig(config)
                .build();
    }

    private static long receivedFor(String key) {
        // Filters by key because the route's log holds the calls of every test.
        return StandInServer.received("/ops/flaky").stream().filter(r -> key.equals(r.query.get("key"))).count();
    }

    // Job: the transport tries once more after an answer other than 200/304.
    @Test
    public void retriesOnceAfterAFailedAnswer() throws Exception {
        // For each key, the route's first answer fails and its second succeeds, so a new key
        // starts a new pair.
        String key = UUID.randomUUID().toString();
        Capture capture = new Capture();
        // enqueue answers on another thread, so the test waits on the capture before reading it.
        new HTTPClientImpl().request(flaky(key, null)).enqueue(capture);

        capture.await();
        assertEquals(200, capture.response.getCode());
        // attempt 2 in the body shows that the answer came from the retry.
        assertTrue(capture.response.getBody().getString().contains("\"attempt\":2"));
        // Two hits, one failure and one retry, and no third try.
        assertEquals(2, receivedFor(key));
    }

    // Job: HEAD requests ask for the uncompressed resource and get its headers.
    @Test
    public void headGetsTheHeaders() throws Exception {
        Capture capture = new Capture();
        // SingleLinkImpl joins the base URL and the path; the file route answers HEAD with a size
        // header.
        new SingleLinkImpl(StandInServer.BASE_URL, new HTTPClientImpl()).head("/ops/file/head.bin", null, null, capture);

        capture.await();
        assertEquals(200, capture.response.getCode());
        // The size comes only from a header, since a HEAD answer carries no body.
        assertEquals("1800", capture.response.getHeaders().get("X-File-Size"));
        StandInServer.Request sent = last("/ops/file/head.bin");
        assertEquals("HEAD", sent.method);
        // The recorded header shows that the client sets accept-encoding itself for HEAD.
        assertEquals("identity", sent.headers.get("accept-encoding"));
    }

    @Test
    public void noRetryWhenTheRequestTurnsItOff() throws Exception {
        String key = UUID.randomUUID().toString();
        // shouldRetry(false) in the request config stops the second try, so the first failing
        // answer is returned.
        HTTPResponse response = new HTTPClientImpl()
                .request(flaky(key, new HTTPRequestConfig.Builder().shouldRetry(false).build())).execute();

        // A 503 comes back as a response rather than as a thrown exception.
        assertEquals(503, response.getCode());
        assertTrue(response.getBody().getString().contains("busy"));
        assertEquals(1, receivedFor(key));
    }

    @Test
    public void noRetryWithoutNetwork() throws Exception {
        // With the network marked unavailable, the retry is skipped, although the single request
        // still reaches the local server.
        OpsServiceTestSupport.setNetworkAvailable(app, false);
        String key = UUID.randomUUID().toString();
        HTTPResponse response = new HTTPClientImpl().request(flaky(key, null)).execute();

        assertEquals(503, response.getCode());
        assertEquals(1, receivedFor(key));
    }

    @Test
    public void executeThrowsWhenNoAnswerCame() throws Exception {
        // closedAddress gives an address where the connection fails, so no answer ever arrives.
        HTTPRequest refused = new HTTPRequest.Builder().url(OpsServiceTestSupport.closedAddress() + "/x").build();
        try {
            new HTTPClientImpl().request(refused).execute();
            fail();
        } catch (HTTPException e) {
            // This code marks a transport failure and is distinct from the unsupported-method code
            // below.
            assertEquals(HTTPExceptionCode.REQUEST_THROW_EXCEPTION_FAIL, e.getError());
            // The exception also reports the network state, which is true here because nothing
            // marked it down.
            assertTrue(e.isNetworkAvailable());
        }

        // A method the client does not handle throws as well, even though the route exists.
        HTTPRequest delete = new HTTPRequest.Builder().url(StandInServer.BASE_URL + "/ops/up/x").method("DELETE").build();
        try {
            new HTTPClientImpl().request(delete).execute();
            fail();
        } catch (HTTPException e) {
            assertEquals(HTTPExceptionCode.REQUEST_METHOD_UNSUPPORT, e.getError());
        }
    }

    @Test
    public void binaryAnswerIsAStreamBody() throws Exception {
        HTTPResponse response = new HTTPClientImpl()
                .request(new HTTPRequest.Builder().url(StandInServer.BASE_URL + "/ops/file/a.bin").build()).execute();

        // A binary answer comes as a stream body, which the caller must read and close.
        assertTrue(response.getBody() instanceof HTTPResponseStreamBody);
        InputStream in = ((HTTPResponseStreamBody) response.getBody()).getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 256-byte chunks until read returns -1; 1500 bytes need at least six reads,
        // since five full chunks hold only 1280.
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        ((HTTPResponseStreamBody) response.getBody()).close();
        // The whole 1500-byte file arrived.
        assertEquals(1500, out.size());
    }

    // Interceptors run highest priority first, on a copy: the caller's request (which the
    // response hooks get) keeps its own headers.
    @Test
    public void interceptorsChangeTheSentCopyInPriorityOrder() throws Exception {
        // Both recorders write into these shared holders; the one-slot array keeps the request
        // that the response hook received.
        final List<String> order = new ArrayList<>();
        final HTTPRequest[] seen = new HTTPRequest[1];
        HTTPClientImpl client = new HTTPClientImpl();
        // low is added first, so if high still runs first, the order comes from priority and not
        // from insertion.
        client.addHTTPInterceptor(new Recorder(1, "low", order, seen));
        client.addHTTPInterceptor(new Recorder(5, "high", order, seen));
        HTTPRequest request = new HTTPRequest.Builder().url(StandInServer.BASE_URL + "/ops/up/order").build();

        client.request(request).execute();

        // Priority 5 ran before priority 1.
        assertEquals(java.util.Arrays.asList("high", "low"), order);
        // The server saw low, the value from the interceptor that ran last; header names are
        // matched in lowercase as the server records them.
        assertEquals("low", last("/ops/up/order").headers.get("x-order"));
        // An identity check: the response hook received the very object the caller built.
        assertTrue(seen[0] == request);
        // The caller's own request has no X-Order at all, so the headers went onto a copy.
        assertNull(request.getHeaders().get("X-Order"));
    }

    /**
     * Returns the last request recorded for a path; it fails if nothing arrived.
     */
    private static StandInServer.Request last(String path) {
        List<StandInServer.Request> list = StandInServer.received(path);
        return list.get(list.size() - 1);
    }

    /**
     * An interceptor that logs its name when a request goes out, stamps X-Order with that name,
     * and keeps the request given to its response hook.
     */
    private static class Recorder implements HTTPInterceptor {
        private final int priority;
        private final String name;
        private final List<String> order;
        private final HTTPRequest[] seen;

        Recorder(int priority, String name, List<String> order, HTTPRequest[] seen) {
            this.priority = priority;
            this.name = name;
            this.order = order;
            this.seen = seen;
        }

        @Override
        public void interceptRequest(HTTPRequest request) {
            order.add(name);
            // Every recorder writes the same header name, so the value from the one that runs
            // later is the one sent.
            request.getHeaders().addHeader("X-Order", name);
        }

        @Override
        public void interceptResponse(HTTPRequest request, HTTPResponse response) {
            // Both recorders write the same slot; the test only needs whatever ends up there to be
            // the caller's request.
            seen[0] = request;
        }

        @Override
        public void interceptException(HTTPRequest request, HTTPException exception) {
        }

        @Override
        public int priority() {
            // A higher value runs earlier.
            return priority;
        }
    }
}
