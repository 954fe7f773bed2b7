/*
 * Callback of a purchases query: its exception and the purchases found. RuStore's client passes
 * null purchases on failure.
 */
package com.garbelix.sdk.payment.flow.client.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;

import java.util.List;

public interface PaymentClientQueryPurchasesListener {
    void onQueryPurchasesFinished(GPCException exception, List<GPCPaymentClientPurchase> purchases);
}
