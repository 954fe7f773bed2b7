/*
 * Logs each HTTP exchange through three interceptor hooks. Requests are logged at debug level.
 * Responses are logged at error level when they are not a success, and at info or debug level
 * otherwise. Transport failures are logged with their error code and throwable. Each hook catches
 * its own exceptions and logs them under a separate tag, so a failure while logging is not passed
 * back to the caller.
 */
package com.garbelix.operations.migrate.service.interceptors;

import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.HTTPInterceptor;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.utils.Log;

/**
 * HTTP 通用打印拦截器
 */
public class HTTPLogInterceptor implements HTTPInterceptor{
    private static final String TAG = "HTTPLogInterceptor";
    /**
     * Tag for the traffic lines; TAG is used only when one of these hooks itself throws.
     */
    private static final String TAG_HTTP = "_HTTP";

    @Override
    public void interceptResponse(HTTPRequest httpRequest, HTTPResponse httpResponse) {
        try {
            // Non-success responses log every line at error level. Successful ones log URL and
            // code at info level and headers and body at debug level.
            if(!httpResponse.isSuccess()){
                Log.e(TAG_HTTP, "<-----------");
                Log.e(TAG_HTTP, "Response from URL:" + httpRequest.getUrl().toString());
                Log.e(TAG_HTTP, "Response Code:" + httpResponse.getCode());
                Log.e(TAG_HTTP, "Response Headers:"+ httpResponse.getHeaders().toString());
                if(httpResponse.getBody() != null) {
                    Log.e(TAG_HTTP, "Response ContentType:" + httpResponse.getBody().getContentType());
                    Log.e(TAG_HTTP, "Response Body:" + httpResponse.getBody().getString());
                }
            }else {
                Log.d(TAG_HTTP, "<-----------");
                Log.i(TAG_HTTP, "Response from URL:" + httpRequest.getUrl().toString());
                Log.i(TAG_HTTP, "Response Code:" + httpResponse.getCode());
                Log.d(TAG_HTTP, "Response Headers:"+ httpResponse.getHeaders().toString());
                if(httpResponse.getBody() != null) {
                    Log.d(TAG_HTTP, "Response ContentType:" + httpResponse.getBody().getContentType());
                    Log.d(TAG_HTTP, "Response Body:" + httpResponse.getBody().getString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void interceptRequest(HTTPRequest httpRequest) {
        try {
            Log.d(TAG_HTTP,"----------->");
            Log.d(TAG_HTTP,"Request URL:" + httpRequest.getUrl().toString());
            Log.d(TAG_HTTP,"Method:"+httpRequest.getMethod());
            Log.d(TAG_HTTP,"Headers:" +httpRequest.getHeaders().toString());
            if(httpRequest.getBody() != null) {
                // Only string bodies have their content printed; other body types show just the
                // content type.
                if (httpRequest.getBody() instanceof HTTPRequestStringBody) {
                    Log.d(TAG_HTTP,"Request Body:" + ((HTTPRequestStringBody)httpRequest.getBody()).getContent());
                }
                Log.d(TAG_HTTP,"Request ContentType:" + httpRequest.getBody().getContentType());
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void interceptException(HTTPRequest httpRequest, HTTPException exception) {
        try {
            // If the exception carries no error object, getCode throws inside the try and the
            // failure is logged under TAG instead.
            Log.e(TAG_HTTP, "URL:" + httpRequest.getUrl().toString() + " ERROR Code:" + exception.getError().getCode(), exception.getThrowable());
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public int priority() {
        // Fixed priority value of 0, reported to the interceptor chain.
        return 0;
    }
}
