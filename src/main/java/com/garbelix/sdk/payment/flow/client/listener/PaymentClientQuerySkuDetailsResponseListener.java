/*
 * Callback of a product-details query: its exception and the details. RuStore's client passes null
 * details on failure.
 */
package com.garbelix.sdk.payment.flow.client.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;

import java.util.List;

public interface PaymentClientQuerySkuDetailsResponseListener {
    void onSkuDetailsResponse(GPCException exception, List<GPCPaymentClientSkuDetails> skuDetails);
}
