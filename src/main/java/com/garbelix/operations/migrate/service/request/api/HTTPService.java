package com.garbelix.operations.migrate.service.request.api;

import com.garbelix.operations.migrate.service.network.http.HTTPCall;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestWriteListener;

import java.util.Map;

/**
 * Sends requests to a path under the service's base address(es). Every call returns the call it
 * made (null when the service has no client) and reports the outcome to the callback.
 */
public interface HTTPService {

    /**
     * The get and head overloads take params before headers, but every post and put takes headers
     * first. Both are Map<String, String>, so swapped arguments still compile.
     */
    HTTPCall get(String path, Map<String, String> params, Map<String, String> headers,
                 HTTPServiceCallback callback);

    /**
     * With useReadonlyGet the params also travel as a form body of the GET.
     */
    HTTPCall get(String path, Map<String, String> params, Map<String, String> headers,
                 boolean useReadonlyGet, HTTPServiceCallback callback);

    HTTPCall get(String path, Map<String, String> params, Map<String, String> headers,
                 HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig,
                 HTTPServiceCallback callback);

    /**
     * A HEAD answer carries no body, so only the status and headers matter to the callback.
     */
    HTTPCall head(String path, Map<String, String> params, Map<String, String> headers,
                  HTTPServiceCallback callback);

    /**
     * The params are sent as a form body.
     */
    HTTPCall post(String path, Map<String, String> headers, Map<String, String> params,
                  HTTPServiceCallback callback);

    /**
     * The params are sent as a form body, as in the shorter post. ServiceCall calls this overload
     * with a null delegate and a null config.
     */
    HTTPCall post(String path, Map<String, String> headers, Map<String, String> params,
                  HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig,
                  HTTPServiceCallback callback);

    /**
     * There is no params map here, so any query must already be part of the path.
     */
    HTTPCall post(String path, Map<String, String> headers, HTTPRequestBody body,
                  HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig,
                  HTTPServiceCallback callback);

    /**
     * The params go in the query string and the body is sent as it is.
     */
    HTTPCall post(String path, Map<String, String> headers, Map<String, String> params,
                  HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate,
                  HTTPRequestConfig requestConfig, HTTPServiceCallback callback);

    /**
     * This is the overload above plus a listener on the writing of the body.
     */
    HTTPCall post(String path, Map<String, String> headers, Map<String, String> params,
                  HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate,
                  HTTPRequestWriteListener writeListener, HTTPRequestConfig requestConfig,
                  HTTPServiceCallback callback);

    /**
     * PUT takes the same arguments, in the same order, as the fullest post.
     */
    HTTPCall put(String path, Map<String, String> headers, Map<String, String> params,
                 HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate,
                 HTTPRequestWriteListener writeListener, HTTPRequestConfig requestConfig,
                 HTTPServiceCallback callback);
}
