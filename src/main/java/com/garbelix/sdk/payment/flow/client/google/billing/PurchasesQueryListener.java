/*
 * Delivers the result of a purchases query started by a QueryPurchasesTask. It logs the time since
 * startTime and logs a non-OK code without stopping. It then converts the purchases with the
 * task's manager and product type and hands them to the task's listener. A null purchase list
 * becomes an empty one.
 */
package com.garbelix.sdk.payment.flow.client.google.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PurchasesQueryListener implements PurchasesResponseListener {
    public final long startTime;
    public final QueryPurchasesTask queryPurchasesTask;

    public PurchasesQueryListener(QueryPurchasesTask queryPurchasesTask, long startTime) {
        this.queryPurchasesTask = queryPurchasesTask;
        this.startTime = startTime;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        try {
            LogUtils.d(BillingManager.TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");

            if (BillingClient.BillingResponseCode.OK != result.getResponseCode()) {
                LogUtils.e(BillingManager.TAG, "Querying subscriptions result code: " + result.getResponseCode());
            }

            List<Purchase> pchList = new ArrayList<>();
            if (null != purchases) {
                pchList.addAll(purchases);
            }
            // An exception from the conversion or from the listener itself is caught and only
            // logged.
            queryPurchasesTask.listener.onQueryPurchasesFinished(queryPurchasesTask.billingManager.toPurchases(queryPurchasesTask.productType, pchList));
        } catch (Exception e) {
            LogUtils.e(BillingManager.TAG, "queryPurchases(SUBS)!", e);
        }
    }
}
