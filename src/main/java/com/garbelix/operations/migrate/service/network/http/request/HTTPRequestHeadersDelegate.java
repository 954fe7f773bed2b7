package com.garbelix.operations.migrate.service.network.http.request;

import java.util.Map;

/**
 * Supplies headers that the client adds to a request just before it is sent.
 */
public interface HTTPRequestHeadersDelegate {

    /**
     * Asked at send time, so the values may depend on when the request goes out.
     */
    Map<String, String> getHeaders();
}
