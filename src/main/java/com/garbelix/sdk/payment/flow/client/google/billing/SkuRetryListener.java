/*
 * Handles the product details answer for a purchase flow. When the flow's sku is in the answer,
 * the purchase launches with those details. Otherwise the same skus are queried once more through
 * SkuRetryResultListener, which receives the first answer and its result.
 */
package com.garbelix.sdk.payment.flow.client.google.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.garbelix.util.LogUtils;

import java.util.List;

public class SkuRetryListener implements BillingManager.SkusDetailsResponseListener {
    public final PurchaseFlow purchaseFlow;
    public final List skus;

    public SkuRetryListener(PurchaseFlow purchaseFlow, List skus) {
        this.purchaseFlow = purchaseFlow;
        this.skus = skus;
    }

    @Override
    public void onSkusResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
        LogUtils.d(BillingManager.TAG, "initiatePurchaseFlow-querySkuDetailsAsync:" + result.getDebugMessage());
        BillingManager billingManager = purchaseFlow.billingManager;
        // querySkuDetails has already merged this answer into the cache; a null list finds no
        // match and leads to the second query.
        ProductDetails target = billingManager.findProductDetailsBySku(skuDetailsList, purchaseFlow.sku);
        if (null == target) {
            // target product is not in the response, query again.
            billingManager.querySkuDetails(purchaseFlow.productType, skus, new SkuRetryResultListener(this, skuDetailsList, result));
        } else {
            billingManager.initiatePurchaseFlow(target, purchaseFlow.sku, purchaseFlow.purchaseExtraParams, purchaseFlow.payload, result);
        }
    }
}
