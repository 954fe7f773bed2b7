/*
 * ETag caching carried in custom headers: the tag travels in X-ETag, and "not modified" arrives as
 * a 200 response with an X-Status header. interceptRequest adds X-If-None-Match from the cache
 * unless the caller already set one. interceptResponse treats a 200 without X-Status as fresh
 * content and a 200 with X-Status 304 as not modified, passing each to the base class with the URL
 * as key.
 */
package com.garbelix.operations.migrate.service.interceptors;

import android.text.TextUtils;

import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeaders;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseLowerCaseHeaders;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.ops.ETagCacheInterceptor;

/**
 * 自定义304拦截器
 */
public class UserDefined304Interceptor extends ETagCacheInterceptor {
    private static final String TAG = "UserDefined304Interceptor";
    private static final String IF_NONE_MATCH = "X-If-None-Match";

    @Override
    public String getEtagKey() {
        return "X-ETag";
    }

    @Override
    public void interceptRequest(HTTPRequest httpRequest) {
        HTTPRequestHeaders headers = httpRequest.getHeaders();
        // Missing headers are replaced by an empty set attached to the request, so the lookup and
        // addHeader below have an object to work on.
        if(null == headers){
            headers = new HTTPRequestHeaders();
            httpRequest.setHeaders(headers);
        }
        String ifNoneHeaderValue = headers.get(IF_NONE_MATCH);
        // A value supplied by the caller wins; the cache is read only when none is present.
        if(null == ifNoneHeaderValue) {
            long time = System.currentTimeMillis();
            String eTag = cacher.readETagFromCache(httpRequest.getUrl().toString());
            Log.d(TAG, "get eTag from cache elapsed time (ms):" + (System.currentTimeMillis() - time));
            // A null or empty tag is not sent, so a URL with nothing cached goes out as an
            // unconditional request.
            if (!TextUtils.isEmpty(eTag)) {
                headers.addHeader(IF_NONE_MATCH, eTag);
            }
        }
    }

    @Override
    public void interceptResponse(HTTPRequest httpRequest, HTTPResponse httpResponse) {
        // Only real 200 responses are processed; an actual HTTP 304 status is ignored by this
        // interceptor.
        if (null == httpRequest.getUrl() || httpResponse.getCode() != 200){
            return;
        }
        String key = httpRequest.getUrl().toString();
        HTTPResponseLowerCaseHeaders headers = new HTTPResponseLowerCaseHeaders(httpResponse.getHeaders());
        String headerValue=headers.getHeaderWithLowerCaseKey("X-Status");
        //无X-Status时按普通200响应处理
        if(TextUtils.isEmpty(headerValue)){
            interceptHttpOk(httpResponse, key);
        }else {
            // A zero result is skipped. A status other than 304, such as X-Status 200, leaves the
            // cache untouched and does not call interceptHttpOk either.
            int status = com.garbelix.operations.migrate.utils.safelang.Integer.parseIntSafety(headerValue);
            if(status != 0) {
                switch (status) {
                    case 304:
                        interceptHttpNotModified(httpResponse, key);
                        break;
                }
            }
        }
    }

    @Override
    public void interceptException(HTTPRequest httpRequest, HTTPException exception) {

    }
}
