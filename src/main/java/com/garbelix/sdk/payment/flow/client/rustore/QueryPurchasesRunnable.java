/*
 * First step of queryPurchases, which runs it on NetworkExcutor's instance. It asks the RuStore
 * client for the user's authorization status. The answer goes to QueryPurchasesAuthSuccessListener
 * or QueryPurchasesAuthFailureListener, each holding this runnable; the success step reads manager
 * and listener from it.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

public class QueryPurchasesRunnable implements Runnable {
    public final RuStoreBillingManager manager;
    public final RuStoreBillingManager.QueryPurchasesListener listener;

    public QueryPurchasesRunnable(RuStoreBillingManager manager, RuStoreBillingManager.QueryPurchasesListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Only starting the request is guarded. An exception here, such as from a null client,
        // ends the query with QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION and the exception message.
        try {
            LogUtils.i(RuStoreBillingManager.TAG, "getUserInfo");
            RuStoreBillingManager.getBillingClient(manager).getUserInfo().getAuthorizationStatus().addOnSuccessListener(new QueryPurchasesAuthSuccessListener(this)).addOnFailureListener(new QueryPurchasesAuthFailureListener(this));
        } catch (Exception e) {
            LogUtils.e(RuStoreBillingManager.TAG, "queryPurchases(INAPP)!", e);
            listener.onQueryPurchasesFinished(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION, e.getMessage(), null);
        }
    }
}
