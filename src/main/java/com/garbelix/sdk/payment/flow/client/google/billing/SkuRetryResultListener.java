package com.garbelix.sdk.payment.flow.client.google.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.garbelix.util.LogUtils;

import java.util.List;

/**
 * The second answer to the product query of a purchase: the purchase starts with the product when the store
 * gave it now; otherwise the purchase ends with this answer's result (no purchase).
 */
public class SkuRetryResultListener implements BillingManager.SkusDetailsResponseListener {
    public final SkuRetryListener retryListener;
    public final List<ProductDetails> firstDetails;
    public final BillingResult firstResult;

    public SkuRetryResultListener(SkuRetryListener retryListener, List<ProductDetails> firstDetails, BillingResult firstResult) {
        this.retryListener = retryListener;
        this.firstDetails = firstDetails;
        this.firstResult = firstResult;
    }

    @Override
    public void onSkusResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
        PurchaseFlow flow = retryListener.purchaseFlow;
        // Only this second answer is searched for the flow's sku.
        ProductDetails target = flow.billingManager.findProductDetailsBySku(skuDetailsList, flow.sku);
        if (target == null) {
            // Both queries' debug messages are logged, so the two misses can be told apart.
            LogUtils.e(BillingManager.TAG, flow.sku + " not found twice; first query:" + firstResult.getDebugMessage()
                    + ", second:" + result.getDebugMessage());
        }
        // This runs even when target is null. The purchase then ends with this answer's result
        // instead of staying open.
        flow.billingManager.initiatePurchaseFlow(target, flow.sku, flow.purchaseExtraParams, flow.payload, result);
    }
}
