/*
 * Sends one owned-purchases query for productType through the manager's billing client. The answer
 * goes to a PurchasesQueryListener built from this task and the send time. A send that throws is
 * instead reported straight to the caller's listener.
 */
package com.garbelix.sdk.payment.flow.client.google.billing;

import com.android.billingclient.api.QueryPurchasesParams;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;

/**
 * Asks the store for the owned purchases of one product type; PurchasesQueryListener hands them over.
 */
public class QueryPurchasesTask implements Runnable {
    public final BillingManager billingManager;
    public final String productType;
    public final BillingManager.QueryPurchasesListener listener;

    public QueryPurchasesTask(BillingManager billingManager, String productType, BillingManager.QueryPurchasesListener listener) {
        this.billingManager = billingManager;
        this.productType = productType;
        this.listener = listener;
    }

    /**
     * A query that cannot be sent reports no purchases.
     */
    @Override
    public void run() {
        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
            // The listener gets this task, so it can reach the manager, product type and caller's
            // listener, and also the time the query was sent.
            billingManager.billingClient.queryPurchasesAsync(params, new PurchasesQueryListener(this, System.currentTimeMillis()));
        } catch (Exception e) {
            LogUtils.e(BillingManager.TAG, "queryPurchasesAsync!", e);
            // The empty list goes through toPurchases just like real results, so the caller still
            // gets a callback of the usual shape.
            listener.onQueryPurchasesFinished(billingManager.toPurchases(productType, new ArrayList<>()));
        }
    }
}
