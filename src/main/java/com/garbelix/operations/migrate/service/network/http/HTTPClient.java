/*
 * Declares a client that turns each HTTPRequest into an HTTPCall to enqueue or execute, keeping
 * interceptors and shared headers on the client itself.
 */
package com.garbelix.operations.migrate.service.network.http;

import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;

import java.util.Map;

public interface HTTPClient {

    void addHTTPInterceptor(HTTPInterceptor interceptor);

    void removeHTTPInterceptor(HTTPInterceptor interceptor);

    HTTPCall request(HTTPRequest request);

    /**
     * Headers sent with every request of this client.
     */
    void setHeaders(Map<String, String> headers);
}
