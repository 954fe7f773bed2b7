/*
 * Sends GET, POST and PUT requests to a single base URL fixed at construction, with no failover
 * between links. Each method concatenates baseUrl with the resource path, or uses the path alone
 * when baseUrl is null. It then enqueues the call with the caller's callback, or executes it in
 * place for getSync. Request configs are passed through unchanged.
 */
package com.garbelix.sdk.service.request.api;

import com.garbelix.sdk.service.network.http.HTTPCall;
import com.garbelix.sdk.service.network.http.HTTPClient;
import com.garbelix.sdk.service.network.http.HTTPResult;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestConfig;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestWriteListener;
import com.garbelix.util.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * This implementation will ignore ServiceURLBuilder.Main prefix.
 */

public class SingleLinkImpl extends BaseHTTPService {
    private static final String TAG = "SingleLinkHTTPServiceImpl";
    /**
     * Null when the constructor received null, an empty string or a malformed URL. In that case
     * every method treats resourcePath as the full URL.
     */
    protected URL baseUrl;

    public SingleLinkImpl(String baseUrl, HTTPClient client) {
        super(client);
        // A malformed string is only logged, so construction never fails and baseUrl stays null.
        if (baseUrl != null && !("".equals(baseUrl))) {
            try {
                this.baseUrl = new URL(baseUrl);
            } catch (MalformedURLException e) {
                LogUtils.e(TAG, "", e);
            }
        }
    }

    @Override
    public HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPServiceCallback callback) {
        // Delegates with StringSerializerRequest false, so the query is appended to the URL.
        return get(resourcePath, query, headers, false, callback);
    }

    @Override
    public void getSync(String resourcePath, Map<String, String> query, Map<String, String> headers, boolean StringSerializerRequest, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return;

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        // When set, the query is sent only as a string body and the URL carries no query. The path
        // is joined with no added separator, so "h/api" plus "v1" gives "h/apiv1" and the caller
        // must supply the slash.
        if (StringSerializerRequest) {
            builder.url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath);
            builder.body(new HTTPRequestStringBody(query));
        } else {
            builder.url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath, query);
        }
        builder.method("GET");
        builder.setEnableDoOutput(StringSerializerRequest);
        builder.headers(headers);
        HTTPRequest request = builder.build();

        // Blocks the calling thread, and the callback must be non-null because it is invoked
        // without a check.
        HTTPCall call = restAPIClient.request(request);
        HTTPResult result = call.execute();
        if (result.getException() != null) {
            // The error path reports the locally built request, while the success path reports the
            // result's original request.
            callback.onConnectionError(request, result.getException());
        } else {
            callback.onResponse(result.getOriginalRequest(), result.getResponse());
        }
    }

    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> body, HTTPServiceCallback callback) {
        // No headers delegate or request config is set here, so the client defaults apply.
        if (restAPIClient == null)
            return null;

        // For this POST, no query string is appended to the URL.
        HTTPRequest httpServiceRequest = new HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath)
                .method("POST")
                .headers(headers)
                .body(new HTTPRequestStringBody(body))
                .build();
        HTTPCall call = restAPIClient.request(httpServiceRequest);
        call.enqueue(callback);
        return call;
    }

    /**
     * Builds the request directly, with the query appended to the URL and the given config passed
     * through as is.
     */
    @Override
    public HTTPCall put(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener WritePercentListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;

        HTTPRequest httpServiceRequest = new HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath, query)
                .method("PUT")
                .headers(headers)
                .body(body)
                .headersDelegate(headersDelegate)
                .writeListener(WritePercentListener)
                .requestConfig(httpRequestConfig).build();
        HTTPCall call = restAPIClient.request(httpServiceRequest);
        call.enqueue(callback);
        return call;
    }

    /**
     * Same URL and body rules as the getSync with the boolean flag, but the call is enqueued and
     * returned.
     */
    @Override
    public HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, boolean StringSerializerRequest, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        if (StringSerializerRequest) {
            builder.url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath);
            builder.body(new HTTPRequestStringBody(query));
        } else {
            builder.url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath, query);
        }
        builder.method("GET");
        builder.setEnableDoOutput(StringSerializerRequest);
        builder.headers(headers);
        HTTPRequest request = builder.build();

        HTTPCall call = restAPIClient.request(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * The map body is sent as a string body, and the URL carries no query.
     */
    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;

        HTTPRequest httpServiceRequest = new HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath)
                .method("POST")
                .headers(headers)
                .body(new HTTPRequestStringBody(body))
                .headersDelegate(headersDelegate)
                .requestConfig(httpRequestConfig)
                .build();
        HTTPCall call = restAPIClient.request(httpServiceRequest);
        call.enqueue(callback);
        return call;
    }

    /**
     * Builds the URL with the query, sends no body, and passes the caller's config through as is.
     */
    @Override
    public HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;

        HTTPRequest httpServiceRequest = new HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath, query)
                .method("GET")
                .headers(headers)
                .headersDelegate(headersDelegate)
                .requestConfig(httpRequestConfig)
                .build();
        HTTPCall call = restAPIClient.request(httpServiceRequest);
        call.enqueue(callback);
        return call;
    }

    /**
     * Blocking counterpart of the GET above. The callback is required non-null, and errors report
     * the locally built request.
     */
    @Override
    public void getSync(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return;
        HTTPRequest request = new HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath, query)
                .method("GET")
                .headers(headers)
                .headersDelegate(headersDelegate)
                .requestConfig(httpRequestConfig)
                .build();
        HTTPCall call = restAPIClient.request(request);
        HTTPResult result = call.execute();
        if (result.getException() != null) {
            callback.onConnectionError(request, result.getException());
        } else {
            callback.onResponse(result.getOriginalRequest(), result.getResponse());
        }
    }

    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        // Chains down to the full POST with a null query and then a null write listener. Only the
        // last overload builds the request.
        return post(resourcePath, headers, null, body, headersDelegate, httpRequestConfig, callback);
    }

    /**
     * Adds a null write listener and delegates to the overload that builds the request.
     */
    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        return post(resourcePath, headers, query, body, headersDelegate, null, httpRequestConfig, callback);
    }

    /**
     * The only POST that appends a query and sets a write listener. All chained POST overloads end
     * here.
     */
    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener WritePercentListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;

        HTTPRequest httpServiceRequest = new HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + resourcePath : resourcePath, query)
                .method("POST")
                .headers(headers)
                .body(body)
                .headersDelegate(headersDelegate)
                .writeListener(WritePercentListener)
                .requestConfig(httpRequestConfig).build();
        HTTPCall call = restAPIClient.request(httpServiceRequest);
        call.enqueue(callback);
        return call;
    }
}
