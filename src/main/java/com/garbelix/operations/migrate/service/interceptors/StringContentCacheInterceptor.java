/*
 * Opt-in ETag caching for string responses, built on ETagCacheInterceptor's cacher and its 200/304
 * handlers. A caller enables it per request by adding HEADERS. interceptRequest then sends
 * If-None-Match with the cached tag and strips the marker header. interceptResponse passes 304 and
 * 200 responses of marked requests to the base handlers, keyed by the URL string.
 */
package com.garbelix.operations.migrate.service.interceptors;

import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.ops.ETagCacheInterceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * 字符串内容的缓存拦截器
 */
public class StringContentCacheInterceptor extends ETagCacheInterceptor {
    private static final String TAG = "StringContentCacheInterceptor";
    /**
     * Callers merge this into a request's headers to opt in. Only the key matters, because
     * isEnable tests presence and never reads the value "true".
     */
    public static final Map<String, String> HEADERS = new HashMap<String, String>();
    private static final String STRING_CONTENT_CACHE_ENABLE = "STRING_CONTENT_CACHE_ENABLE";
    static {
        HEADERS.put(STRING_CONTENT_CACHE_ENABLE, "true");
    }

    /**
     * Presence alone enables caching, so a marker whose value is "false" still turns it on.
     */
    private boolean isEnable(HTTPRequest httpRequest){
        Map<String, String> headers = httpRequest.getHeaders().getHeaders();
        if(headers != null && headers.containsKey(STRING_CONTENT_CACHE_ENABLE)){
            return true;
        }
        return false;
    }

    @Override
    public String getEtagKey() {
        // Uses the plain ETag header, unlike the X-ETag of UserDefined304Interceptor.
        return "ETag";
    }

    @Override
    public void interceptRequest(HTTPRequest httpRequest) {
        if(isEnable(httpRequest)) {
            long time = System.currentTimeMillis();
            // The full URL string is the cache key, the same key interceptResponse uses when
            // storing.
            String eTag = cacher.readETagFromCache(httpRequest.getUrl().toString());
            Log.d(TAG, "get eTag from cache elapsed time (ms):" + (System.currentTimeMillis() - time));
            // Added without an emptiness check, unlike UserDefined304Interceptor, which skips an
            // empty tag.
            httpRequest.getHeaders().addHeader("If-None-Match", eTag);
            // Removing the marker keeps it out of the headers that are sent.
            httpRequest.getHeaders().getHeaders().remove(STRING_CONTENT_CACHE_ENABLE);
        }
    }

    @Override
    public void interceptResponse(HTTPRequest httpRequest, HTTPResponse httpResponse) {
        // interceptRequest removed the marker from the copy that was sent; the caller's request,
        // given here, still carries it.
        if(isEnable(httpRequest)) {
            if (null == httpRequest.getUrl()) {
                return;
            }
            String uri = httpRequest.getUrl().toString();
            int status = httpResponse.getCode();

            // Any other status, for example 404 or 500, leaves the cache unchanged.
            switch (status) {
                case 304:
                    interceptHttpNotModified(httpResponse, uri);
                    break;
                case 200:
                    interceptHttpOk(httpResponse, uri);
                    break;
            }
        }
    }

    @Override
    public void interceptException(HTTPRequest httpRequest, HTTPException exception) {

    }
}
