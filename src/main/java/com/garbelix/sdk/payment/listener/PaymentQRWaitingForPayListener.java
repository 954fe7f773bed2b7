package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.service.bean.GPCQRWaitingForPayResult;

/**
 * Told whether a QR code order was paid while the gateway waited.
 */
public interface PaymentQRWaitingForPayListener {
    /**
     * An answer came; the result's paid flag may still be false.
     */
    void onSuccess(GPCQRWaitingForPayResult result);

    void onFailed(GPCException exception);
}
