/*
 * Callback for the end of consuming a store purchase, with the outcome and the purchase concerned.
 */
package com.garbelix.tsh.pay.flow.client.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;

public interface PaymentClientConsumePurchaseListener {

    void onConsumeFinished(GPCException error, GPCPaymentClientPurchase purchase);
}
