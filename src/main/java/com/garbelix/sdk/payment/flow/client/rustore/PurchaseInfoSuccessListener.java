/*
 * Success callback of RuStore's lookup of one purchase by id. It converts the answer to the SDK's
 * purchase form and reports it with result 0 and an empty message.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import java.util.Collections;
import java.util.List;

import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

/**
 * The purchase of the id, as a one-element list of in-app purchases.
 */
public class PurchaseInfoSuccessListener implements OnSuccessListener<Purchase> {
    public final PurchaseInfoRunnable runnable;

    public PurchaseInfoSuccessListener(PurchaseInfoRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(Purchase purchase) {
        // The purchase is wrapped in a list because the converter takes lists. It is always
        // converted as "inapp", matching the client, which refuses subscriptions in isAvailable.
        List purchases = RuStoreBillingManager.accessToGpcPurchases(runnable.manager, "inapp", Collections.singletonList(purchase));
        runnable.listener.onQueryPurchasesFinished(0, "", purchases);
    }
}
