package com.garbelix.sdk.service.network.http;

import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;

public interface HTTPInterceptor {

    /**
     * Called with the copy of the request that is sent; changes to it go on the wire.
     */
    void interceptRequest(HTTPRequest request);

    /**
     * processedRequest is the copy that went out. originalRequest is the caller's, which
     * interceptRequest does not receive.
     */
    void interceptResponse(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPResponse response);

    void interceptException(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPException exception);

    /**
     * Interceptors run from the highest priority to the lowest.
     */
    int priority();
}
