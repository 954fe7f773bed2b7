package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;

/**
 * Told of a purchase made earlier (e.g. before the app stopped) that the payment delivered later.
 */
public interface GPCPurchaseRedeliveryListener {
    /**
     * The exception is none when the gateway delivered the purchase (result tells to whom), else why not.
     */
    void onGPCPurchaseRedelivered(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result);
}
