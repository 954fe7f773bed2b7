/*
 * ETag caching through custom headers: the cached tag is sent as X-If-None-Match and the new tag
 * is read back from X-ETag, with the cache keyed by the full request URL. The server reports
 * not-modified as a 200 response that carries an X-Status header, which is routed to the base
 * class's not-modified handler. A 200 response without X-Status is treated as fresh content.
 */
package com.garbelix.sdk.service.interceptors;

import android.text.TextUtils;

import com.garbelix.sdk.core.ETagCacheInterceptor;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeaders;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.network.http.response.HTTPResponseLowerCaseHeaders;
import com.garbelix.util.LogUtils;

public class UserDefined304Interceptor extends ETagCacheInterceptor {
    private static final String TAG = "UserDefined304Interceptor";

    private static final String IF_NONE_MATCH = "X-If-None-Match";

    @Override
    public String getEtagKey() {
        return "X-ETag";
    }

    @SuppressWarnings("Nullability")
    @Override
    public void interceptRequest(HTTPRequest request) {
        HTTPRequestHeaders headers = request.getHeaders();
        // Creates the header set when the request has none, so the tag can be attached.
        if(headers == null) {
            headers = new HTTPRequestHeaders();
            request.setHeaders(headers);
        }

        // A tag already set by the caller is kept, and the cache is read only when none is
        // present.
        if(headers.get(IF_NONE_MATCH) == null){
            long etagBeginTime = System.currentTimeMillis();
            String eTag = cacher.readETagFromCache(request.getUrl().toString());
            long etagCostTime = System.currentTimeMillis() - etagBeginTime;
            LogUtils.d(TAG, "get eTag from cache elapsed time (ms):" + etagCostTime);

            // An empty or missing cached tag sends no header, so the server has nothing to compare
            // against.
            if(!TextUtils.isEmpty(eTag)) {
                headers.addHeader(IF_NONE_MATCH, eTag);
            }
        }
    }

    @Override
    public void interceptResponse(HTTPRequest request, HTTPRequest newRequest, HTTPResponse response) {
        // Requests without a URL are skipped, and codes other than 200 are ignored.
        if (request.getUrl() != null) {
            int code = response.getCode();
            String pathWithParams = request.getUrl().toString();
            if (code == 200) {
                String headerForXStatus = new HTTPResponseLowerCaseHeaders(response.getHeaders()).getHeaderWithLowerCaseKey("X-Status");
                if (!TextUtils.isEmpty(headerForXStatus)) {
                    int statusCode = com.garbelix.util.safelang.Integer.parseIntSafety(headerForXStatus);
                    // For example, an X-Status of "304" calls the not-modified handler, while any
                    // other value, or one that parses to 0, does nothing; in that case the body is
                    // not passed to interceptHttpOk either.
                    if (statusCode != 0) {
                        if (statusCode == 304) {
                            interceptHttpNotModified(response, pathWithParams);
                        }
                    }
                } else {
                    interceptHttpOk(response, pathWithParams);
                }
            }
        }

    }

    @Override
    public void interceptException(HTTPRequest request, HTTPRequest newRequest, HTTPException exception) {

    }
}
