/*
 * Gives HTTPService implementations a shared HTTPClient and the post overload that takes no write
 * listener. That overload forwards every argument in order to the overload that does, with null in
 * the listener's place.
 */
package com.garbelix.operations.migrate.service.request.api;

import com.garbelix.operations.migrate.service.network.http.HTTPCall;
import com.garbelix.operations.migrate.service.network.http.HTTPClient;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;

import java.util.Map;

/**
 * An HTTPService over one HTTPClient.
 */
public abstract class BaseHTTPService implements HTTPService {

    /**
     * Protected so subclasses send their calls through this same client.
     */
    protected HTTPClient restAPIClient;

    public BaseHTTPService(HTTPClient restAPIClient) {
        this.restAPIClient = restAPIClient;
    }

    /**
     * Without a write listener.
     */
    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params,
                         HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate,
                         HTTPRequestConfig requestConfig, HTTPServiceCallback callback) {
        // Returns that overload's HTTPCall as it is, with only the listener slot filled by null.
        return post(path, headers, params, body, headersDelegate, null, requestConfig, callback);
    }
}
