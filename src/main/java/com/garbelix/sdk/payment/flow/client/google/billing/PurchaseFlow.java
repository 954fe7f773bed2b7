package com.garbelix.sdk.payment.flow.client.google.billing;

import com.android.billingclient.api.ProductDetails;
import com.garbelix.sdk.payment.PurchaseExtraParams;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the purchase screen of a product once the store is ready: with its cached details when the store
 * gave them before, else after asking the store for them (SkuRetryListener asks once more on a miss).
 */
public class PurchaseFlow implements Runnable {
    public final BillingManager billingManager;
    public final List<String> products;
    public final String sku;
    public final String productType;
    public final PurchaseExtraParams purchaseExtraParams;
    public final String payload;

    /**
     * products are the ids to query; null queries the sku alone.
     */
    public PurchaseFlow(BillingManager billingManager, ArrayList<String> products, String sku, String productType,
                        PurchaseExtraParams purchaseExtraParams, String payload) {
        this.billingManager = billingManager;
        // With no list, only the purchased sku is queried. For example, sku "gem_100" gives the
        // query list ["gem_100"].
        this.products = products != null ? products : Collections.singletonList(sku);
        this.sku = sku;
        this.productType = productType;
        this.purchaseExtraParams = purchaseExtraParams;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Cached details skip the store query. The null last argument means no query result goes
        // with this start.
        ProductDetails cached = billingManager.findCachedProductDetails(sku);
        if (cached != null) {
            billingManager.initiatePurchaseFlow(cached, sku, purchaseExtraParams, payload, null);
        } else {
            LogUtils.d(BillingManager.TAG, "no cached details of " + sku + ", querying them.");
            // The purchase does not start here. It starts from SkuRetryListener once the store
            // answers, and that listener queries once more on a miss.
            billingManager.querySkuDetails(productType, products, new SkuRetryListener(this, products));
        }
    }
}
