/*
 * Looks up product details for a list of product ids on behalf of querySkuDetailsAsync. It refuses
 * to start unless the manager is connected, logs each requested id, then requests the user's
 * authorization status. SkuAuthSuccessListener and SkuAuthFailureListener receive this runnable
 * and carry the query on; the success step reads skus, manager and listener from it.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import com.garbelix.util.LogUtils;

import java.util.Iterator;
import java.util.List;

public class QuerySkuDetailsRunnable implements Runnable {
    public final RuStoreBillingManager manager;
    public final RuStoreBillingManager.QueryProductsListener listener;
    /**
     * Must be non-null and hold only Strings. The logging loop runs outside the try and casts each
     * element, so a null list or a non-String element throws out of run() before any request is
     * sent.
     */
    public final List skus;

    public QuerySkuDetailsRunnable(RuStoreBillingManager manager, RuStoreBillingManager.QueryProductsListener listener, List skus) {
        this.manager = manager;
        this.listener = listener;
        this.skus = skus;
    }

    @Override
    public void run() {
        // executeServiceRequest also runs this after a failed reconnect, so the connection is
        // checked here. In that case the caller gets BILLING_MANAGER_NOT_INITIALIZED and no
        // details.
        if (!RuStoreBillingManager.isServiceConnected(manager)) {
            this.listener.onQueryProductsFinished(RuStoreBillingManager.BILLING_MANAGER_NOT_INITIALIZED, "!mIsServiceConnected", null);
            return;
        }
        Iterator it = skus.iterator();
        while (it.hasNext()) {
            String sku = (String) it.next();
            LogUtils.d(RuStoreBillingManager.TAG, "querySkuDetailsAsync sku:" + sku);
        }

        try {
            RuStoreBillingManager.getBillingClient(manager).getUserInfo().getAuthorizationStatus().addOnSuccessListener(new SkuAuthSuccessListener(this)).addOnFailureListener(new SkuAuthFailureListener(this));
        } catch (Exception e) {
            LogUtils.e(RuStoreBillingManager.TAG, "querySkuDetailsAsync!", e);
            listener.onQueryProductsFinished(RuStoreBillingManager.QUERY_PRODUCTS_FAIL_FOR_INVOKE_EXCEPTION, e.getMessage(), null);
        }
    }
}
