package com.garbelix.operations.migrate.service.request.cgi;

import com.garbelix.operations.migrate.error.GPCException;

import org.json.JSONObject;

/**
 * Test the exception against noneException before using the result, because a null result can also
 * mean success.
 */
public interface CGIRequestListener {

    /**
     * The exception is noneException on success, when the object is the parsed reply (or the part
     * of it the call asked for, which may be null).
     */
    void onCGIRequestFinished(GPCException exception, JSONObject result, String responseString);
}
