/*
 * Second step of the purchase query that QueryPurchasesRunnable starts. Once the user's
 * authorization status arrives, it either requests the full purchase list from the RuStore client
 * or ends the query through the runnable's listener. The list task's result goes to
 * PurchasesSuccessListener or PurchasesFailureListener, each constructed with this listener.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import ru.rustore.sdk.billingclient.model.user.UserAuthorizationStatus;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

public class QueryPurchasesAuthSuccessListener implements OnSuccessListener<UserAuthorizationStatus> {
    public final QueryPurchasesRunnable runnable;

    public QueryPurchasesAuthSuccessListener(QueryPurchasesRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(UserAuthorizationStatus userAuthorizationStatus) {
        // A null status counts as unauthorized. The caller then gets
        // QUERY_PURCHASES_FAIL_FOR_PLATFORM_API with the message "unAuthorized" and no purchases,
        // and no purchase request is sent.
        if (userAuthorizationStatus != null && userAuthorizationStatus.getAuthorized()) {
            LogUtils.i(RuStoreBillingManager.TAG, "getPurchases");
            RuStoreBillingManager.getBillingClient(runnable.manager).getPurchases()
                    .getPurchases()
                    .addOnSuccessListener(new PurchasesSuccessListener(this))
                    .addOnFailureListener(new PurchasesFailureListener(this));
        } else {
            LogUtils.i(RuStoreBillingManager.TAG, "getPurchases1");
            this.runnable.listener.onQueryPurchasesFinished(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, "unAuthorized", null);
        }
    }
}
