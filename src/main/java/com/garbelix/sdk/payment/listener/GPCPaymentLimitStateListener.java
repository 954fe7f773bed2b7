package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentLimitStateResult;

import java.util.List;

/**
 * Told every purchase limitation the server checked for the user.
 */
public interface GPCPaymentLimitStateListener {
    /**
     * One result per limitation checked, not only the one that applies first.
     */
    void onPaymentLimitStateFinished(GPCException exception, List<GPCPaymentLimitStateResult> results);
}
