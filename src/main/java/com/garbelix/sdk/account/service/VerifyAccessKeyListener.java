package com.garbelix.sdk.account.service;

import com.garbelix.sdk.error.GPCException;

/**
 * Whether the server still takes the access key; data is the JSON text of its "data".
 */
public interface VerifyAccessKeyListener {
    /**
     * Check exception before isValid. data is text and still needs parsing.
     */
    void onComplete(GPCException exception, boolean isValid, String data);
}
