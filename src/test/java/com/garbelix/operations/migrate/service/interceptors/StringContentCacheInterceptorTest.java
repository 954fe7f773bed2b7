/*
 * Tests the string-content cache interceptors on HTTPClientImpl: an answer is stored in the app
 * cache directory, and a later not-modified answer gets the stored body back.
 * StringContentCacheInterceptor uses the standard If-None-Match header and a 304 code, and stores
 * only requests that carry its HEADERS marker. UserDefined304Interceptor uses X-If-None-Match and
 * a 200 answer marked by X-Status, with no marker needed. Each test uses a fresh UUID path, so the
 * server log and the cache entry, whose file name is the MD5 of the URL, belong to that test
 * alone.
 */
package com.garbelix.operations.migrate.service.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbelix.operations.migrate.service.OpsServiceTestSupport;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.standin.StandInServer;
import com.garbelix.util.FileHelper;
import com.garbelix.util.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class StringContentCacheInterceptorTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = OpsServiceTestSupport.start();
    }

    /**
     * Sends one synchronous GET through the client's interceptor chain; the tests also pass null
     * headers.
     */
    private static HTTPResponse get(HTTPClientImpl client, String url, Map<String, String> headers) throws Exception {
        return client.request(new HTTPRequest.Builder().url(url).headers(headers).build()).execute();
    }

    /**
     * Returns the last request recorded for a path; on an empty list the index is -1 and the call
     * fails.
     */
    private static StandInServer.Request last(String path) {
        List<StandInServer.Request> list = StandInServer.received(path);
        return list.get(list.size() - 1);
    }

    // Job: a 304 answer gets the body stored with the ETag back.
    @Test
    public void notModifiedAnswerGetsTheCachedBody() throws Exception {
        // A fresh UUID path keeps cache entries and server records from other tests out of this
        // one.
        String path = "/ops/etag/" + UUID.randomUUID();
        HTTPClientImpl client = new HTTPClientImpl();
        // This interceptor stores only requests that carry its marker, as the unmarked test below
        // shows.
        client.addHTTPInterceptor(new StringContentCacheInterceptor());

        // The first call stores the body with its tag; the second sends that tag back and the
        // server reports not modified.
        HTTPResponse first = get(client, StandInServer.BASE_URL + path, StringContentCacheInterceptor.HEADERS);
        HTTPResponse second = get(client, StandInServer.BASE_URL + path, StringContentCacheInterceptor.HEADERS);

        assertEquals(200, first.getCode());
        // The tag on the second request keeps the quoted form of an ETag.
        assertTrue(last(path).headers.get("if-none-match").startsWith("\""));
        // The 304 reaches the caller as a 200 carrying the stored body.
        assertEquals(200, second.getCode());
        assertEquals("content of " + path, second.getBody().getString());
        // Both calls reached the server: the cache saves only the body transfer, not the request
        // itself.
        assertEquals(2, StandInServer.received(path).size());
    }

    // Job: the user-defined form (X-If-None-Match, 200 with X-Status: 304) restores the body too.
    @Test
    public void userDefinedNotModifiedGetsTheCachedBody() throws Exception {
        // No marker headers are passed in this test, yet the second call is still served from the
        // cache.
        String path = "/ops/xetag/" + UUID.randomUUID();
        HTTPClientImpl client = new HTTPClientImpl();
        client.addHTTPInterceptor(new UserDefined304Interceptor());

        get(client, StandInServer.BASE_URL + path, null);
        HTTPResponse second = get(client, StandInServer.BASE_URL + path, null);

        // X-Status keeps the value the server sent, while the body is the stored one.
        assertEquals("304", second.getHeaders().get("X-Status"));
        assertEquals("{\"content\":\"" + path + "\"}", second.getBody().getString());
        // The tag goes out in the custom header instead of If-None-Match.
        assertFalse(last(path).headers.get("x-if-none-match").isEmpty());
    }

    @Test
    public void requestsWithoutTheMarkerAreNotCached() throws Exception {
        String path = "/ops/etag/" + UUID.randomUUID();
        HTTPClientImpl client = new HTTPClientImpl();
        client.addHTTPInterceptor(new StringContentCacheInterceptor());

        get(client, StandInServer.BASE_URL + path, null);
        get(client, StandInServer.BASE_URL + path, StringContentCacheInterceptor.HEADERS);

        // The marker header is used only inside the client and is never sent, whether or not it
        // was set.
        for (StandInServer.Request request : StandInServer.received(path)) {
            assertNull(request.headers.get("string_content_cache_enable"));
        }
        // The first answer was not stored, so the second asks without a tag.
        assertEquals("", last(path).headers.get("if-none-match"));
    }

    // A stored body that no longer matches its MD5 is not trusted: no tag is sent.
    @Test
    public void damagedCacheEntrySendsNoTag() throws Exception {
        // The full URL is kept because the cache file is named after its MD5.
        String url = StandInServer.BASE_URL + "/ops/etag/" + UUID.randomUUID();
        HTTPClientImpl client = new HTTPClientImpl();
        client.addHTTPInterceptor(new StringContentCacheInterceptor());
        get(client, url, StringContentCacheInterceptor.HEADERS);
        // Entries live under ops_http_cache in the app cache directory.
        String file = new File(app.getCacheDir(), "ops_http_cache/" + new MD5().getMD5ofStr(url)).getPath();
        // Rewrites the stored body text so that it no longer matches the MD5 saved with it.
        FileHelper.writeStringToFile(file, FileHelper.readStringFromFile(file).replace("content of", "changed"));

        // The damaged entry is rejected, so this request goes out untagged and the server answers
        // in full.
        HTTPResponse second = get(client, url, StringContentCacheInterceptor.HEADERS);

        // last() takes a path, so the base URL is cut off the front.
        assertEquals("", last(url.substring(StandInServer.BASE_URL.length())).headers.get("if-none-match"));
        // The caller gets the server's fresh body, not the edited text.
        assertTrue(second.getBody().getString().startsWith("content of"));
    }

    // A "not modified" answer for which nothing is stored is passed on as it came.
    @Test
    public void notModifiedWithNothingCachedIsPassedOn() throws Exception {
        String path = "/ops/xetag/" + UUID.randomUUID();
        // The lowercase MD5 of the exact body the route returns; the X-Status check below shows
        // that the server treats it as a match.
        String eTag = md5Lower("{\"content\":\"" + path + "\"}");
        HTTPClientImpl client = new HTTPClientImpl();
        client.addHTTPInterceptor(new UserDefined304Interceptor());

        // The tag is set by hand, and nothing has been stored for this new path.
        HTTPResponse response = get(client, StandInServer.BASE_URL + path, Collections.singletonMap("X-If-None-Match", eTag));

        assertEquals(200, response.getCode());
        assertEquals("304", response.getHeaders().get("X-Status"));
        // With no stored body to restore, the empty answer body comes through unchanged.
        assertEquals("", response.getBody().getString());
    }

    /**
     * Lowercases with Locale.US so the result does not depend on the device locale.
     */
    private static String md5Lower(String text) {
        return new MD5().getMD5ofStr(text).toLowerCase(java.util.Locale.US);
    }
}
