/*
 * Logs each HTTP request, response and failure under the _HTTP_ tag. Every hook wraps its work in
 * try/catch, so a logging failure, such as a null URL or header set, is logged under the class tag
 * and never stops the call. Successful responses are logged at debug and info level, and failed
 * ones entirely at error level.
 */
package com.garbelix.sdk.service.interceptors;

import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.util.LogUtils;

public class HTTPLogInterceptor implements HTTPInterceptor {

    private static final String TAG = "HTTPLogInterceptor";
    private static final String TAG_HTTP = "_HTTP_";

    @Override
    public void interceptException(HTTPRequest request, HTTPRequest newRequest, HTTPException exception) {
        try {
            // Logs the URL, the error code and the throwable in one entry.
            LogUtils.e(TAG_HTTP, "URL:" + request.getUrl().toString() + " ERROR Code:" + exception.getError().getCode(), exception.getThrowable());
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }

    @SuppressWarnings("Nullability")
    @Override
    public void interceptRequest(HTTPRequest request) {
        try {
            LogUtils.d(TAG_HTTP, "----------->");
            LogUtils.d(TAG_HTTP, "Request URL:" + request.getUrl().toString());
            LogUtils.d(TAG_HTTP, "Method:" + request.getMethod());
            LogUtils.d(TAG_HTTP, "Headers:" + request.getHeaders().toString());
            // The body text is printed only for string bodies; the content type is printed for any
            // body.
            if (request.getBody() != null) {
                if (request.getBody() instanceof HTTPRequestStringBody) {
                    LogUtils.d(TAG_HTTP, "Request Body:" + ((HTTPRequestStringBody) request.getBody()).getContent());
                }
                LogUtils.d(TAG_HTTP, "Request ContentType:" + request.getBody().getContentType());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }

    @SuppressWarnings("Nullability")
    @Override
    public void interceptResponse(HTTPRequest request, HTTPRequest newRequest, HTTPResponse response) {
        try {
            // Both branches log the same fields, and only the log level differs between them.
            if (response.isSuccess()) {
                LogUtils.d(TAG_HTTP, "<-----------");
                LogUtils.i(TAG_HTTP, "Response from URL:" + request.getUrl().toString());
                LogUtils.i(TAG_HTTP, "Response Code:" + response.getCode());
                LogUtils.d(TAG_HTTP, "Response Headers:" + response.getHeaders().toString());
                if (response.getBody() != null) {
                    LogUtils.d(TAG_HTTP, "Response ContentType:" + response.getBody().getContentType());
                    // The whole response body is read into the log through getString.
                    LogUtils.d(TAG_HTTP, "Response Body:" + response.getBody().getString());
                }
            } else {
                LogUtils.e(TAG_HTTP, "<-----------");
                LogUtils.e(TAG_HTTP, "Response from URL:" + request.getUrl().toString());
                LogUtils.e(TAG_HTTP, "Response Code:" + response.getCode());
                LogUtils.e(TAG_HTTP, "Response Headers:" + response.getHeaders().toString());
                if (response.getBody() != null) {
                    LogUtils.e(TAG_HTTP, "Response ContentType:" + response.getBody().getContentType());
                    LogUtils.e(TAG_HTTP, "Response Body:" + response.getBody().getString());
                }
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }

    @SuppressWarnings("Nullability")
    @Override
    public int priority() {
        // Returns a fixed priority of 0 for the interceptor chain.
        return 0;
    }
}
