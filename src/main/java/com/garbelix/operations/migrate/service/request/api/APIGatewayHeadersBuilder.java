package com.garbelix.operations.migrate.service.request.api;

import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;

import java.util.Map;

/**
 * Makes the headers that the API gateway needs on a request (signature, ids, date).
 */
public interface APIGatewayHeadersBuilder {

    /**
     * Given the whole request, so the result may depend on any part of it.
     */
    Map<String, String> build(HTTPRequest request);
}
