/*
 * Success callback of RuStore's purchases listing, reached through the
 * QueryPurchasesAuthSuccessListener it was made with. It reports the result with code 0 and an
 * empty message.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import java.util.List;

import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

/**
 * The paid and confirmed purchases, as in-app purchases.
 */
public class PurchasesSuccessListener implements OnSuccessListener<List<Purchase>> {
    public final QueryPurchasesAuthSuccessListener authListener;

    public PurchasesSuccessListener(QueryPurchasesAuthSuccessListener authListener) {
        this.authListener = authListener;
    }

    @Override
    public void onSuccess(List<Purchase> purchases) {
        RuStoreBillingManager manager = authListener.runnable.manager;
        // Filtering comes before conversion, so purchases the manager's filter drops never reach
        // the caller; an empty answer yields an empty result.
        List paid = RuStoreBillingManager.accessFilterPaidPurchases(manager, purchases);
        // Every purchase that passes the filter is converted with the type "inapp".
        authListener.runnable.listener.onQueryPurchasesFinished(0, "", RuStoreBillingManager.accessToGpcPurchases(manager, "inapp", paid));
    }
}
