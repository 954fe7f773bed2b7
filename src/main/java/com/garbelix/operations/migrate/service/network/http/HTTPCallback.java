package com.garbelix.operations.migrate.service.network.http;

import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;

/**
 * HTTP error statuses arrive in onResponse, not onConnectionError, so callers must check the
 * status themselves.
 */
public interface HTTPCallback {

    /**
     * The server answered, with any status code.
     */
    void onResponse(HTTPRequest request, HTTPResponse response);

    /**
     * No answer: the request could not be built, sent or read.
     */
    void onConnectionError(HTTPRequest request, HTTPException exception);
}
