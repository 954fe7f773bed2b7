/*
 * Confirms one purchase with the RuStore billing client and reports the outcome to a
 * ConsumePurchaseListener. The three-argument consumeAsync in RuStoreBillingManager builds it and
 * passes it to executeServiceRequest. run() attaches ConsumeSuccessListener and
 * ConsumeFailureListener, each given this runnable, to the confirm task.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

public class ConsumePurchaseRunnable implements Runnable {
    public final RuStoreBillingManager manager;
    public final String purchaseId;
    public final String developerPayload;
    public final RuStoreBillingManager.ConsumePurchaseListener listener;

    public ConsumePurchaseRunnable(RuStoreBillingManager manager, String purchaseId, String developerPayload, RuStoreBillingManager.ConsumePurchaseListener listener) {
        this.manager = manager;
        this.purchaseId = purchaseId;
        this.developerPayload = developerPayload;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Only starting the request is guarded. A throw here, such as from a null client after
        // destroy(), is reported at once with CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION and the
        // purchase id.
        try {
            RuStoreBillingManager.getBillingClient(manager).getPurchases().confirmPurchase(purchaseId, developerPayload).addOnSuccessListener(new ConsumeSuccessListener(this)).addOnFailureListener(new ConsumeFailureListener(this));
        } catch (Exception e1) {
            LogUtils.e(RuStoreBillingManager.TAG, "consumeAsync other!!", e1);
            listener.onConsumePurchaseFinished(RuStoreBillingManager.CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION, purchaseId);
        }
    }
}
