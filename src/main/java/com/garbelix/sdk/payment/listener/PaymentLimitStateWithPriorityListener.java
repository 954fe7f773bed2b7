package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentLimitStateResult;

/**
 * Told the one purchase limitation that applies first (a None result when none does).
 */
public interface PaymentLimitStateWithPriorityListener {
    /**
     * Only the limitation that applies first; GPCPaymentLimitStateListener gets all of them.
     */
    void onPaymentLimitStateFinished(GPCException exception, GPCPaymentLimitStateResult result);
}
