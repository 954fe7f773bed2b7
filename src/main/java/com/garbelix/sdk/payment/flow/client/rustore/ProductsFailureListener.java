/*
 * Failure callback of RuStore's product query. It logs the error and reports
 * QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, the throwable's message and null details to the query's
 * listener. That listener is reached through the SkuAuthSuccessListener it was made with.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import ru.rustore.sdk.core.tasks.OnFailureListener;

public class ProductsFailureListener implements OnFailureListener {
    public final SkuAuthSuccessListener authListener;

    public ProductsFailureListener(SkuAuthSuccessListener authListener) {
        this.authListener = authListener;
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtils.e(RuStoreBillingManager.TAG, "getProducts failed", throwable);
        authListener.runnable.listener.onQueryProductsFinished(RuStoreBillingManager.QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
    }
}
