/*
 * Callback for a query of owned purchases, with the outcome as a GPCException and the purchases
 * found.
 */
package com.garbelix.tsh.pay.flow.client.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;

import java.util.List;

public interface PaymentClientQueryPurchasesListener {

    void onQueryPurchasesFinished(GPCException error, List<GPCPaymentClientPurchase> purchases);
}
