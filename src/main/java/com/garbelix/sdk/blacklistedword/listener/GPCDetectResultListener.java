package com.garbelix.sdk.blacklistedword.listener;

import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentDetectResult;
import com.garbelix.sdk.error.GPCException;

/**
 * Receives the outcome of a GPCUserGeneratedContentDetector.detect call.
 */
public interface GPCDetectResultListener {
    /**
     * The result is non-null only when the exception is none.
     */
    void onComplete(GPCException exception, GPCUserGeneratedContentDetectResult result);
}
