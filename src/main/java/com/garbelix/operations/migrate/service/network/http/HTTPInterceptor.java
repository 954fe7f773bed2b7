package com.garbelix.operations.migrate.service.network.http;

import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;

/**
 * Hooks around a request. Changes made in interceptRequest reach the wire, but not the request
 * that is later given to interceptResponse.
 */
public interface HTTPInterceptor {

    /**
     * Called with the copy of the request that is sent; changes to it go on the wire.
     */
    void interceptRequest(HTTPRequest request);

    /**
     * Called with the request as the caller built it (not the copy that was sent).
     */
    void interceptResponse(HTTPRequest request, HTTPResponse response);

    void interceptException(HTTPRequest request, HTTPException exception);

    /**
     * Interceptors run from the highest priority to the lowest.
     */
    int priority();
}
