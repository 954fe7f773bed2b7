package com.garbelix.sdk.service.request.prefixe;

import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;

/**
 * Sends a GPCServiceRequest to its service and reports to the request's finish listener.
 */
public interface IServiceCall {

    /**
     * Reports through the request's own finish listener; the caller gets nothing back.
     */
    void call(GPCServiceRequest request);
}
