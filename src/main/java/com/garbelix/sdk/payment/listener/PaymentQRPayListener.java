package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.service.bean.GPCQRPayResponse;

/**
 * Told the QR code order the gateway created.
 */
public interface PaymentQRPayListener {
    /**
     * The response's sn is what the waiting-for-pay requests take.
     */
    void onSuccess(GPCQRPayResponse response);

    void onFailed(GPCException exception);
}
