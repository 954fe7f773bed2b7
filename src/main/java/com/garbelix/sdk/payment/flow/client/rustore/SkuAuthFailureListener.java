/*
 * Handles a failed store authorization-status query: it logs the error and ends the runnable's
 * product query with the platform-API failure code and the error's message.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import ru.rustore.sdk.core.tasks.OnFailureListener;

/**
 * The authorization status could not be had: the products are not queried.
 */
public class SkuAuthFailureListener implements OnFailureListener {
    public final QuerySkuDetailsRunnable runnable;

    public SkuAuthFailureListener(QuerySkuDetailsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtils.e(RuStoreBillingManager.TAG, "getAuthorizationStatus failed", throwable);
        // No products are passed on this path; the listener gets null in their place.
        runnable.listener.onQueryProductsFinished(RuStoreBillingManager.QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
    }
}
