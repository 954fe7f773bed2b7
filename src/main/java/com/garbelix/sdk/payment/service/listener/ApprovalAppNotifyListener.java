package com.garbelix.sdk.payment.service.listener;

import com.garbelix.sdk.error.GPCException;

/**
 * Told whether the gateway took the purchase of a build under review.
 */
public interface ApprovalAppNotifyListener {
    /**
     * Only the exception tells the outcome: none means the gateway took it.
     */
    void onComplete(GPCException exception);
}
