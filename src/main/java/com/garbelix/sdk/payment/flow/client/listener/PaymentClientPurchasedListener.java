package com.garbelix.sdk.payment.flow.client.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;

import java.util.List;

/**
 * The RuStore client answers each purchase once. While a purchase waits, it refuses another with
 * "-2".
 */
public interface PaymentClientPurchasedListener {
    /**
     * The purchases the store made (null on failure); the exception is "-3" when the player cancelled.
     */
    void onPurchased(GPCException exception, List<GPCPaymentClientPurchase> purchases);
}
