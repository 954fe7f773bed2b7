package com.garbelix.sdk.realname.service;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;

/**
 * The server's answer: the state, or null with the exception.
 */
public interface VerificationStateListener {
    /**
     * Check the exception before using stateResult, which is then null.
     */
    void onResult(GPCException exception, GPCRealNameVerificationResult stateResult);
}
