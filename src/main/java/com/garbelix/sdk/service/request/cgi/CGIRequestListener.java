package com.garbelix.sdk.service.request.cgi;

import com.garbelix.sdk.error.GPCException;

import org.json.JSONObject;

/**
 * Told when a CGI request ends, with the error, the parsed result and the answer text.
 */
public interface CGIRequestListener {

    /**
     * The result is null whenever the exception tells of an error.
     */
    void onCGIRequestFinished(GPCException exception, JSONObject result, String response);
}
