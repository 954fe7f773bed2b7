package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCAntiAddictionResult;

/**
 * Told the anti-addiction answer for a purchase.
 */
public interface GPCPaymentAntiAddictionResultListener {
    /**
     * The exception tells whether the server answered; the result holds its answer.
     */
    void onComplete(GPCException exception, GPCAntiAddictionResult result);
}
