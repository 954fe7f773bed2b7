/*
 * Callback for a store details query, with its outcome and one GPCPaymentClientSkuDetails per
 * product returned.
 */
package com.garbelix.tsh.pay.flow.client.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;

import java.util.List;

public interface PaymentClientQuerySkuDetailsResponseListener {

    void onSkuDetailsResponse(GPCException error, List<GPCPaymentClientSkuDetails> skuDetails);
}
