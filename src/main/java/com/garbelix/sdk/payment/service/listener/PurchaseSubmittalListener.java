package com.garbelix.sdk.payment.service.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;

/**
 * Told whether the gateway delivered a store purchase (the result is null when it did not).
 */
public interface PurchaseSubmittalListener {
    /**
     * Answers PurchaseService.submit for in-app purchases.
     */
    void onPurchaseSubmittalFinished(GPCException exception, GPCPaymentGatewayResult result);
}
