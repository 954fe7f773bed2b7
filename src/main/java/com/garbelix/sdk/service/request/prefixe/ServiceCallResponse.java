package com.garbelix.sdk.service.request.prefixe;

import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;

/**
 * The answer of a service call: its data (the body, on success) and its error.
 */
public class ServiceCallResponse {

    public String data;
    public ServiceCallError error;
    /**
     * Kept only for createExtra; data and error are set by the caller after construction.
     */
    private final HTTPRequest request;

    public ServiceCallResponse(HTTPRequest request) {
        this.request = request;
    }

    public GPCServiceRequest.ResponseExtraData createExtra() {
        return GPCServiceRequest.ResponseExtraData.of(request);
    }
}
