package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;

/**
 * Told the order data of a WeChat app order (on failure the server's message).
 */
public interface PaymentAdvanceOrderDataListener {
    /**
     * On success, data is the order data; otherwise it is the server's message.
     */
    void onPaymentLoadDataFinished(GPCException exception, boolean success, String data);
}
