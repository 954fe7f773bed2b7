/*
 * Failure callback of RuStore's purchases listing, reached through the
 * QueryPurchasesAuthSuccessListener it was made with. It logs the error and reports
 * QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, the throwable's message and null purchases to the
 * runnable's listener.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import ru.rustore.sdk.core.tasks.OnFailureListener;

public class PurchasesFailureListener implements OnFailureListener {
    public final QueryPurchasesAuthSuccessListener authListener;

    public PurchasesFailureListener(QueryPurchasesAuthSuccessListener authListener) {
        this.authListener = authListener;
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtils.e(RuStoreBillingManager.TAG, "getPurchases failed", throwable);
        authListener.runnable.listener.onQueryPurchasesFinished(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
    }
}
