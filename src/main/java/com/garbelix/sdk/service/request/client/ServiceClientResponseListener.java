package com.garbelix.sdk.service.request.client;

import org.json.JSONObject;

/**
 * How a service client request ended: success (error.code 0), a business error (another
 * error.code), or a failure with an HTTP status or an internal code (3000, 4000, 5001).
 */
public interface ServiceClientResponseListener {

    void onSuccess(JSONObject response);

    /**
     * errorCode is the nonzero error.code; response is the whole JSON answer.
     */
    void onBusinessError(int errorCode, JSONObject response);

    /**
     * No usable answer: the HTTP status, or 3000, 4000 or 5001.
     */
    void onFail(int code);
}
