/*
 * Failure callback of the authorization-status request made for RuStore's purchases listing. It
 * reports QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, the throwable's message and null purchases. A
 * failed listing reports the same code, so callers cannot tell the two failures apart by code.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import ru.rustore.sdk.core.tasks.OnFailureListener;

/**
 * The authorization status could not be had: the purchases are not listed.
 */
public class QueryPurchasesAuthFailureListener implements OnFailureListener {
    public final QueryPurchasesRunnable runnable;

    public QueryPurchasesAuthFailureListener(QueryPurchasesRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtils.e(RuStoreBillingManager.TAG, "getAuthorizationStatus failed", throwable);
        runnable.listener.onQueryPurchasesFinished(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
    }
}
