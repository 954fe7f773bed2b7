/*
 * Fetches one purchase by id for getPurchaseInfoById, which runs it on NetworkExcutor's instance
 * only while the manager reports a connection. The task's outcome goes to
 * PurchaseInfoSuccessListener or PurchaseInfoFailureListener, each constructed with this runnable.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

public class PurchaseInfoRunnable implements Runnable {
    public final RuStoreBillingManager manager;
    public final String purchaseId;
    public final RuStoreBillingManager.QueryPurchasesListener listener;

    public PurchaseInfoRunnable(RuStoreBillingManager manager, String purchaseId, RuStoreBillingManager.QueryPurchasesListener listener) {
        this.manager = manager;
        this.purchaseId = purchaseId;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            RuStoreBillingManager.getBillingClient(manager).getPurchases().getPurchaseInfo(purchaseId).addOnSuccessListener(new PurchaseInfoSuccessListener(this)).addOnFailureListener(new PurchaseInfoFailureListener(this));
        } catch (Exception e) {
            LogUtils.e(RuStoreBillingManager.TAG, "queryPurchases(INAPP)!", e);
            listener.onQueryPurchasesFinished(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION, e.getMessage(), null);
        }
    }
}
