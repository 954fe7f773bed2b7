/*
 * Failure callback of RuStore's lookup of one purchase by id. It logs the error with that id, then
 * reports QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, the throwable's message and null purchases to the
 * runnable's listener.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import ru.rustore.sdk.core.tasks.OnFailureListener;

public class PurchaseInfoFailureListener implements OnFailureListener {
    public final PurchaseInfoRunnable runnable;

    public PurchaseInfoFailureListener(PurchaseInfoRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtils.e(RuStoreBillingManager.TAG, "getPurchaseInfo failed: " + runnable.purchaseId, throwable);
        runnable.listener.onQueryPurchasesFinished(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
    }
}
