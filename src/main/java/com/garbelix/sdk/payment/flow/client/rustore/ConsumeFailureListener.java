/*
 * Failure callback of RuStore's purchase confirmation. It logs the error with the purchase id,
 * then reports CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API and that id to the listener of the runnable
 * it was made with.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import ru.rustore.sdk.core.tasks.OnFailureListener;

public class ConsumeFailureListener implements OnFailureListener {
    public final ConsumePurchaseRunnable runnable;

    public ConsumeFailureListener(ConsumePurchaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtils.e(RuStoreBillingManager.TAG, "confirmPurchase failed: " + runnable.purchaseId, throwable);
        runnable.listener.onConsumePurchaseFinished(RuStoreBillingManager.CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API, runnable.purchaseId);
    }
}
