package com.garbelix.sdk.service.request.api;

import com.garbelix.sdk.service.network.http.HTTPCall;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;
import com.garbelix.sdk.service.network.http.request.HTTPRequestBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestConfig;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.network.http.request.HTTPRequestWriteListener;

import java.util.Map;

/**
 * Sends requests for resource paths to a service. The asynchronous calls answer on the caller's
 * looper; getSync answers before it returns.
 */
public interface HTTPService {

    /**
     * Interceptors act on the requests sent after they are added.
     */
    void addHTTPInterceptor(HTTPInterceptor interceptor);

    /**
     * The query goes into the URL.
     */
    HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPServiceCallback callback);

    /**
     * With StringSerializerRequest the query is sent as a form body instead of in the URL.
     */
    HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, boolean StringSerializerRequest, HTTPServiceCallback callback);

    HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback);

    /**
     * Returns no HTTPCall.
     */
    void getSync(String resourcePath, Map<String, String> query, Map<String, String> headers, boolean StringSerializerRequest, HTTPServiceCallback callback);

    void getSync(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback);

    /**
     * In the post and put calls the second argument is sent as headers, and the third, where it
     * is a map beside a body, as the URL query.
     */
    HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> body, HTTPServiceCallback callback);

    HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback);

    /**
     * Sends the body as given, with no query.
     */
    HTTPCall post(String resourcePath, Map<String, String> headers, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback);

    HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback);

    /**
     * WritePercentListener is told how much of the body has been written.
     */
    HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener WritePercentListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback);

    /**
     * Takes the same arguments as the fullest post.
     */
    HTTPCall put(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener WritePercentListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback);
}
