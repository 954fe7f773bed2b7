/*
 * Success callback of RuStore's purchase confirmation, paired with ConsumeFailureListener on the
 * same runnable. It passes back the purchase id the runnable confirmed.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import kotlin.Unit;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

/**
 * The purchase is confirmed: reported with result 0.
 */
public class ConsumeSuccessListener implements OnSuccessListener<Unit> {
    public final ConsumePurchaseRunnable runnable;

    public ConsumeSuccessListener(ConsumePurchaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(Unit unit) {
        // The Unit value carries nothing and is ignored.
        runnable.listener.onConsumePurchaseFinished(0, runnable.purchaseId);
    }
}
