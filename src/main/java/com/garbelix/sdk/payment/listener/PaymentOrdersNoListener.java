package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;

/**
 * Told the Alipay order the gateway created: its number, its URL-encoded sign and the notify URL.
 */
public interface PaymentOrdersNoListener {
    /**
     * Answers PaymentService.getAlipayOrder; the sign arrives URL-encoded.
     */
    void onPaymentOrdersNoLoadFinished(GPCException exception, String orderNo, String sign, String notifyUrl);
}
