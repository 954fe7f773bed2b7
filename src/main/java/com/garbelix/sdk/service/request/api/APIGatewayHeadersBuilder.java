package com.garbelix.sdk.service.request.api;

import com.garbelix.sdk.service.network.http.request.HTTPRequest;

import java.util.Map;

/**
 * Builds the headers that the API gateway checks (date, digest, identity, signature).
 */
public interface APIGatewayHeadersBuilder {

    /**
     * Returns the headers that the caller adds to the request it signs.
     */
    Map<String, String> build(HTTPRequest request);
}
