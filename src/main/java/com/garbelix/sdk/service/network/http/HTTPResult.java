/*
 * A mutable holder that the caller fills through setters and reads through getters; nothing here
 * enforces that only one of response and exception is set.
 */
package com.garbelix.sdk.service.network.http;

import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;

/**
 * The outcome of a synchronous call: a response, or the exception when there is none.
 */
public class HTTPResult {

    private HTTPRequest originalRequest;
    /**
     * The request as it was after processing, kept beside originalRequest, the one passed in; it
     * has a setter but no getter.
     */
    private HTTPRequest processedRequest;
    private HTTPResponse response;
    private HTTPException exception;

    public HTTPRequest getOriginalRequest() {
        return originalRequest;
    }

    public void setOriginalRequest(HTTPRequest originalRequest) {
        this.originalRequest = originalRequest;
    }

    public void setProcessedRequest(HTTPRequest processedRequest) {
        this.processedRequest = processedRequest;
    }

    public HTTPResponse getResponse() {
        return response;
    }

    public void setResponse(HTTPResponse response) {
        this.response = response;
    }

    public HTTPException getException() {
        return exception;
    }

    public void setException(HTTPException exception) {
        this.exception = exception;
    }
}
