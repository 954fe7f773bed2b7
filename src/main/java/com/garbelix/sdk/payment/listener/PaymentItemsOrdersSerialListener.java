package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;

/**
 * Told the serial number of an order the gateway created (null on failure).
 */
public interface PaymentItemsOrdersSerialListener {
    /**
     * Shared by the RuStore and Samsung order requests of PaymentService.
     */
    void onPaymentItemsOrdersSerialFinished(GPCException exception, String orderNumber);
}
