package com.garbelix.sdk.promotion.listener;

import com.garbelix.sdk.error.GPCException;

/**
 * Reports the outcome of a showcase operation through one exception.
 */
public interface GPCShowcaseOperationListener {
    void onFinished(GPCException exception);
}
