/*
 * Continues a product query once the authorization status arrives. For an authorized user it
 * fetches products for the runnable's skus, and ProductsSuccessListener or
 * ProductsFailureListener, each given this listener, handles the task's result.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import ru.rustore.sdk.billingclient.model.user.UserAuthorizationStatus;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

public class SkuAuthSuccessListener implements OnSuccessListener<UserAuthorizationStatus> {
    public final QuerySkuDetailsRunnable runnable;

    public SkuAuthSuccessListener(QuerySkuDetailsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(UserAuthorizationStatus userAuthorizationStatus) {
        // A null or unauthorized status ends the query with QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API,
        // an empty message and no details, and no product request is sent.
        if (userAuthorizationStatus != null && userAuthorizationStatus.getAuthorized()) {
            RuStoreBillingManager.getBillingClient(runnable.manager).getProducts().getProducts(runnable.skus)
                    .addOnSuccessListener(new ProductsSuccessListener(this))
                    .addOnFailureListener(new ProductsFailureListener(this));
        } else {
            this.runnable.listener.onQueryProductsFinished(RuStoreBillingManager.QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, "", null);
        }
    }
}
