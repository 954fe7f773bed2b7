/*
 * Wraps a Play Billing library BillingClient for one Activity. The constructor starts the
 * connection. Every request (product queries, purchases, acknowledge, consume, purchase queries)
 * goes through executeWhenReady, which runs it at once while connected and otherwise after a new
 * startConnection. Product details from queries are merged into productDetailsList by product ID,
 * and the purchase path reads that cache when no details are handed in. Purchase results arrive in
 * onPurchasesUpdated, are converted with the productType last set by purchase(), and are forwarded
 * to the BillingUpdatesListener with the cached country code appended to the debug message.
 */
package com.garbelix.sdk.payment.flow.client.google.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.garbelix.sdk.payment.PurchaseExtraParams;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;
import com.garbelix.sdk.payment.bean.GPCPaymentParams;
import com.garbelix.sdk.payment.bean.GPCSubscriptionOfferDetails;
import com.garbelix.util.CollectionUtils;
import com.garbelix.util.LogUtils;
import com.garbelix.util.SDKTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to 
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Value of responseCode until the first setup callback stores a real code, so -1 from
     * getResponseCode means no setup has finished yet.
     */
    public static final int DEFAULT_RESPONSE_CODE = -1;
    public static final String TAG = "BillingManager";

    // A reference to BillingClient
    public BillingClient billingClient;

    // True if billing service is connected now.
    public boolean connected;

    /**
     * Receives setup results, converted purchase updates and consume results; onPurchasesUpdated
     * and the consume callback call it without a null check, so it must be set.
     */
    public final BillingUpdatesListener listener;
    public final Activity activity;
    public final List<Purchase> purchases = new ArrayList<>();
    /**
     * Code of the most recent onBillingSetupFinished, written only after that setup's success or
     * failure runnable has run.
     */
    public int responseCode = DEFAULT_RESPONSE_CODE;
    /**
     * Details from every querySkuDetails response, kept at one entry per product ID by
     * mergeProductDetails; findCachedProductDetails reads it when a purchase starts without
     * details.
     */
    public List<ProductDetails> productDetailsList = new ArrayList<>();
    /**
     * Tokens with a consume request in flight; created on the first consumePurchase call, and each
     * consume response removes its token.
     */
    public Set<String> pendingConsumeTokens;
    /**
     * Appended to purchase debug messages; keeps this placeholder until cacheCountryCode receives
     * a non-empty code from the billing config.
     */
    public String countryCode = "unknow";

    public SDKTask task = new SDKTask();
    /**
     * Product type used to tag purchases in onPurchasesUpdated; purchase() overwrites it, so any
     * later update is tagged with the type of the most recent purchase call.
     */
    public String productType = BillingClient.ProductType.INAPP;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onBillingClientSetupFail();

        /**
         * responseCode and debugMessage come from the library result, with ":" and the country
         * code appended to the message; within this class the purchases list is built by
         * toPurchases and so is never null, only possibly empty.
         */
        void onPurchasesUpdated(int responseCode, String debugMessage, List<GPCPaymentClientPurchase> purchases);

        /**
         * result is the library's response code, or ERROR when building or sending the consume
         * request threw.
         */
        void onConsumeFinished(String token, int result);
    }

    /**
     * Listener for the Billing client state to become connected
     */
    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    public BillingManager(final Activity activity, final BillingUpdatesListener updatesListener) {
        LogUtils.d(TAG, "Creating Billing client.");
        this.activity = activity;
        listener = updatesListener;
        // Pending purchases are enabled for one-time products; the client's listener is this
        // object, so every purchase update arrives at onPurchasesUpdated.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this).build();

        LogUtils.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startConnection(
                new Runnable() {
                    @Override
                    public void run() {
                        updatesListener.onBillingClientSetupFinished();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        updatesListener.onBillingClientSetupFail();
                    }
                });
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Requests the billing config in the background and stores its country code; startConnection
     * calls this after each successful setup. A null config or empty code keeps the previous
     * value, and an exception while sending is only logged.
     */
    public void cacheCountryCode() {
        try {
            GetBillingConfigParams billingConfigParams = GetBillingConfigParams.newBuilder().build();
            billingClient.getBillingConfigAsync(billingConfigParams, new BillingConfigResponseListener() {
                @Override
                public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                    // Process the result.
                    int responseCode = billingResult.getResponseCode();
                    LogUtils.d(TAG, "getBillingConfigAsync finished. Response message: " + billingResult.getDebugMessage());
                    LogUtils.d(TAG, "getBillingConfigAsync finished. Response code: " + responseCode);
                    if (null != billingConfig && !TextUtils.isEmpty(billingConfig.getCountryCode())) {
                        countryCode = billingConfig.getCountryCode();
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "cacheCurrentUserCountryCode!", e);
        }
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        LogUtils.i(TAG, "onPurchasesUpdated:" + result.getDebugMessage());
        LogUtils.i(TAG, "onPurchasesUpdated countryCode:" + countryCode);
        // With no config received yet, a debug message "OK" reaches the listener as "OK:unknow".
        // Null purchases, as passed by initiatePurchaseFlow on failure, become an empty list.
        listener.onPurchasesUpdated(result.getResponseCode(), result.getDebugMessage() + ":" + countryCode, toPurchases(productType, purchases));
    }

    /**
     * Swaps in the new entry by removing the old one and appending, so it moves to the end: [A, B,
     * C] given a new A gives [B, C, A']. Returning straight after the removal keeps the loop from
     * advancing over the changed list. Nothing happens when no product ID matches.
     */
    public final void replaceProductDetails(ProductDetails productDetails) {
        List<ProductDetails> ds = productDetailsList;
        String productId = productDetails.getProductId();
        for (ProductDetails p : ds) {
            if (TextUtils.equals(productId, p.getProductId())) {
                ds.remove(p);
                ds.add(productDetails);
                return;
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Matches on product ID only, using the null-tolerant TextUtils.equals, so two details objects
     * for the same ID count as the same product even if their prices differ.
     */
    public final boolean containsProductDetails(ProductDetails productDetails) {
        List<ProductDetails> ds = productDetailsList;
        String productId = productDetails.getProductId();
        for (ProductDetails p : ds) {
            if (TextUtils.equals(productId, p.getProductId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clean up the resources
     */
    public void destroy() {
        // The connection is ended and the reference dropped only when the client reports ready;
        // otherwise the client object is kept.
        LogUtils.d(TAG, "Destroying the manager.");
        if (null != billingClient && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void purchase(String productId, String productType, String offerToken, GPCPaymentParams gpcPaymentParams, String obfuscatedData) {
        // The type is recorded before the flow starts so that updates from this purchase are
        // tagged with it. Extra params are built only when payment params are given; otherwise the
        // flow runs with null extras.
        this.productType = productType;
        PurchaseExtraParams extraParams = null;
        if (null != gpcPaymentParams) {
            extraParams = new PurchaseExtraParams(gpcPaymentParams);
        }
        startPurchaseFlow(productId, null, productType, offerToken, extraParams, obfuscatedData);
    }

    /**
     * An item whose conversion throws is logged and left out, so the result keeps input order but
     * can be shorter than the input.
     */
    public final List<GPCPaymentClientSkuDetails> toSkuDetails(String itemType, List<ProductDetails> productDetails) {
        List<GPCPaymentClientSkuDetails> ds = new ArrayList<>();
        for (ProductDetails productDetail : productDetails) {
            try {
                GPCPaymentClientSkuDetails gpcPaymentClientSkuDetails = buildSkuDetails(itemType, productDetail);
                ds.add(gpcPaymentClientSkuDetails);
            } catch (Exception e) {
                LogUtils.e(TAG, "Convert SkuDetails", e);
            }
        }
        return ds;
    }

    public void startPurchaseFlow(String productId, ArrayList<String> products, String productType, String upgradeProductId, PurchaseExtraParams purchaseExtraParams, String obfuscatedData) {
        // Running the flow through executeWhenReady means a purchase started while disconnected
        // waits for a new connection attempt.
        executeWhenReady(new PurchaseFlow(this, products, productId, productType, purchaseExtraParams, obfuscatedData));
    }

    /**
     * Returns the first entry whose product ID equals sku; a null or empty list, or no match,
     * gives null.
     */
    public final ProductDetails findProductDetailsBySku(List<ProductDetails> dets, String sku) {
        if (null != dets && dets.size() > 0) {
            // Has existing SkuDetails?
            for (ProductDetails p : dets) {
                if (TextUtils.equals(sku, p.getProductId())) {
                    LogUtils.d(TAG, "Launching in-app purchase flow. find SKU? " + p);
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the cache when no details are passed. With details it builds a single-product
     * BillingFlowParams and launches the flow on the activity, and the outcome comes back through
     * onPurchasesUpdated. Without details, the given billingResult's code and message are reported
     * as an update with no purchases, so billingResult must be non-null in that case.
     */
    public final void initiatePurchaseFlow(ProductDetails selectedDetails, String sku, PurchaseExtraParams purchaseExtraParams, String obfuscatedData, BillingResult billingResult) {
        ProductDetails skuDetails = selectedDetails;
        if (null == skuDetails) {
            skuDetails = findCachedProductDetails(sku);
        }
        if (null != skuDetails) {
            // The parser gets the payload plus the account ID from the extra params, or an empty
            // string without them; a null result means the flow launches without account and
            // profile IDs.
            ObfuscatedDataParser.ObfuscatedAccountData obfuscatedAccountData = ObfuscatedDataParser.create(obfuscatedData, null != purchaseExtraParams ? purchaseExtraParams.getAccountId() : "");
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            if (null != obfuscatedAccountData) {
                builder.setObfuscatedAccountId(obfuscatedAccountData.accountId);
                builder.setObfuscatedProfileId(obfuscatedAccountData.profileId);
            } else {
                LogUtils.e(TAG, "obfuscated data is null! payload:" + obfuscatedData);
            }
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
            productDetailsParamsBuilder.setProductDetails(skuDetails);
            if (null != purchaseExtraParams) {
                LogUtils.d(TAG, "purchaseExtraParams.getType():" + purchaseExtraParams.getType());
                // Type 0 only attaches the offer token, and only when it is non-empty.
                if (purchaseExtraParams.getType() == 0) {
                    LogUtils.d(TAG, "purchaseExtraParams.getOfferToken():" + purchaseExtraParams.getOfferToken());
                    if (!TextUtils.isEmpty(purchaseExtraParams.getOfferToken())) {
                        productDetailsParamsBuilder.setOfferToken(purchaseExtraParams.getOfferToken());
                    }
                } else if (1 == purchaseExtraParams.getType()) {
                    // Type 1 also sends subscription update params built from the old purchase
                    // token; a negative proration mode is not passed on as a replacement mode.
                    LogUtils.d(TAG, "purchaseExtraParams.getOfferToken():" + purchaseExtraParams.getOfferToken());
                    LogUtils.d(TAG, "purchaseExtraParams.getOldPurchaseToken():" + purchaseExtraParams.getOldPurchaseToken());
                    LogUtils.d(TAG, "purchaseExtraParams.getProrationMode():" + purchaseExtraParams.getProrationMode());
                    BillingFlowParams.SubscriptionUpdateParams.Builder supBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(purchaseExtraParams.getOldPurchaseToken());
                    if (purchaseExtraParams.getProrationMode() >= 0) {
                        supBuilder.setSubscriptionReplacementMode(purchaseExtraParams.getProrationMode());
                    }
                    builder.setSubscriptionUpdateParams(supBuilder.build());
                    // 签约产品显示设定的优惠产品
                    if (!TextUtils.isEmpty(purchaseExtraParams.getOfferToken())) {
                        productDetailsParamsBuilder.setOfferToken(purchaseExtraParams.getOfferToken());
                    }
                } else {
                    // 未知类型
                    LogUtils.e(TAG, "purchaseExtraParams.getType() is not defined." + purchaseExtraParams.getType());
                    // 签约产品显示设定的优惠产品
                    if (!TextUtils.isEmpty(purchaseExtraParams.getOfferToken())) {
                        productDetailsParamsBuilder.setOfferToken(purchaseExtraParams.getOfferToken());
                    }
                }
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParamsBuilder.build());
            builder.setProductDetailsParamsList(productDetailsParamsList);

            BillingFlowParams params = builder.build();
            // Launch the billing flow
            billingClient.launchBillingFlow(activity, params);
        } else {
            // The result is rebuilt so the caller's code and message reach the listener unchanged.
            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(billingResult.getResponseCode()).setDebugMessage(billingResult.getDebugMessage()).build(), null);
        }
    }

    /**
     * Linear search of the cache by product ID; gives null for a product no query has returned.
     */
    public final ProductDetails findCachedProductDetails(String sku) {
        for (ProductDetails p : productDetailsList) {
            if (TextUtils.equals(sku, p.getProductId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Upserts each item by product ID: a cache [A, B] merged with [B', C] becomes [A, B', C]. Null
     * input is ignored.
     */
    public final void mergeProductDetails(List<ProductDetails> src) {
        if (null != src) {
            for (ProductDetails p : src) {
                if (containsProductDetails(p)) {
                    replaceProductDetails(p);
                } else {
                    addProductDetails(p);
                }
            }
        }
    }

    /**
     * Appends without a duplicate check; mergeProductDetails calls containsProductDetails first to
     * keep IDs unique.
     */
    public final void addProductDetails(ProductDetails productDetails) {
        productDetailsList.add(productDetails);
    }

    /**
     * Once ready, builds one query entry per product ID, all with the same type. The response is
     * merged into the cache before the listener runs, so initiatePurchaseFlow can then find those
     * products by ID. An exception while sending the query reaches the listener as ERROR with null
     * details.
     */
    public void querySkuDetails(final String productType, final List<String> products, final SkusDetailsResponseListener listener) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                final List<QueryProductDetailsParams.Product> products2 = new ArrayList<>();
                for (String p : products) {
                    products2.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(p)
                            .setProductType(productType)
                            .build());
                }
                QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
                builder.setProductList(products2);
                try {
                    billingClient.queryProductDetailsAsync(builder.build(),
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                    LogUtils.d(TAG, "querySkuDetailsAsync:" + billingResult.getDebugMessage());
                                    // 把已获得的商品信息缓存起来
                                    mergeProductDetails(productDetailsList);
                                    listener.onSkusResponse(billingResult, productDetailsList);
                                }
                            });
                } catch (Exception e) {
                    LogUtils.e(TAG, "querySkuDetailsAsync!", e);
                    BillingResult billingResult = BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("querySkuDetailsAsync exception")
                            .build();
                    listener.onSkusResponse(billingResult, null);
                }
            }
        });
    }

    /**
     * A null or empty product list is answered at once with OK and an empty list, without touching
     * the connection. Otherwise details are converted with the requested type, and a null details
     * list from the query is passed on as null.
     */
    public void queryProductDetails(final String productType, final List<String> products, final ProductsDetailsResponseListener listener) {
        if (null == products || products.size() == 0) {
            listener.onProductsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), new ArrayList<GPCPaymentClientSkuDetails>());
        } else {
            querySkuDetails(productType, products, new SkusDetailsResponseListener() {
                @Override
                public void onSkusResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
                    if (null != skuDetailsList) {
                        List<GPCPaymentClientSkuDetails> ds = toSkuDetails(productType, skuDetailsList);
                        listener.onProductsResponse(result, ds);
                    } else {
                        listener.onProductsResponse(result, null);
                    }
                }
            });
        }
    }

    /**
     * Sends the acknowledgement once connected; the library answers through the given listener,
     * and an exception while sending becomes an ERROR result on that same listener.
     */
    public void acknowledgePurchase(final String purchaseToken, final String developerPayload, final AcknowledgePurchaseResponseListener listener) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                try {
                    AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                    builder.setPurchaseToken(purchaseToken);
                    if (!TextUtils.isEmpty(developerPayload)) {

                    }
                    AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                } catch (Exception e) {
                    LogUtils.e(TAG, "acknowledgePurchaseAsync!!", e);
                    BillingResult billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("acknowledgePurchaseAsync exception")
                            .build();
                    listener.onAcknowledgePurchaseResponse(billingResult);
                }
            }
        });
    }

    /**
     * Allows one consume request per token at a time: a call with a token still in
     * pendingConsumeTokens returns without doing anything. The token is removed in the response
     * callback, so after any result, failure included, the same token can be consumed again.
     */
    public void consumePurchase(final String purchaseToken, final String developerPayload) {

        // If we've already scheduled to consume this token - no action is needed
        if (pendingConsumeTokens == null) {
            pendingConsumeTokens = new HashSet<>();
        } else if (pendingConsumeTokens.contains(purchaseToken)) {
            LogUtils.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        pendingConsumeTokens.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                LogUtils.d(TAG, "consumeAsync:" + billingResult.getDebugMessage());
                pendingConsumeTokens.remove(token);
                listener.onConsumeFinished(token, billingResult.getResponseCode());
            }
        };

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                    builder.setPurchaseToken(purchaseToken);
                    if (!TextUtils.isEmpty(developerPayload)) {

                    }
                    ConsumeParams consumeParams = builder.build();
                    billingClient.consumeAsync(consumeParams, onConsumeListener);
                } catch (Exception e) {
                    LogUtils.e(TAG, "consumeAsync!!", e);
                    BillingResult billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("consumeAsync exception")
                            .build();
                    // The token from the call is passed here, keeping the pending set and the
                    // listener in step with the request.
                    onConsumeListener.onConsumeResponse(billingResult, purchaseToken);
                }
            }
        });
    }

    public boolean areSubscriptionsSupported() {
        // Checked synchronously on the current client, not through executeWhenReady; any non-OK
        // code is logged and counts as unsupported.
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            LogUtils.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases(String productType, QueryPurchasesListener listener) {
        // The task runs once connected and reports converted purchases to the given listener.
        executeWhenReady(new QueryPurchasesTask(this, productType, listener));
    }

    /**
     * Start a connection to Play Billing service (to make sure that it's ready to accept requests)
     */
    public void startConnection(final Runnable onSuccess, final Runnable onFail) {
        // Each call registers a new state listener. On OK it marks the manager connected, starts
        // the country code lookup and runs onSuccess; on any other code it marks it disconnected
        // and runs onFail. Either runnable may be null.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                LogUtils.d(TAG, "Setup finished. Response message: " + billingResult.getDebugMessage());
                LogUtils.d(TAG, "Setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    cacheCountryCode();

                    // Notify the listener that billing client is ready
                    if (null != onSuccess) {
                        onSuccess.run();
                    }
                } else {
                    connected = false;
                    // Notify the listener about a failed setup
                    if (null != onFail) {
                        onFail.run();
                    }
                }
                // Stored after the runnable has run, so a runnable that calls getResponseCode
                // still sees the earlier value, which is -1 on the first setup.
                BillingManager.this.responseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.d(TAG, "onBillingServiceDisconnected");
                // Only the flag is cleared; the next executeWhenReady call reconnects before
                // running its request.
                connected = false;
            }
        });
    }

    /**
     * Runs the request right away when connected; otherwise connects first and runs it
     * once the setup has finished, whatever its result.
     */
    public final void executeWhenReady(final Runnable executeWhenReadyRunnable) {
        // While disconnected, each call starts its own connection attempt, so two requests made
        // before setup finishes lead to two startConnection calls.
        if (connected) {
            executeWhenReadyRunnable.run();
        } else {
            startConnection(executeWhenReadyRunnable, executeWhenReadyRunnable);
        }
    }

    /**
     * Convert a {@link ProductDetails} to {@link GPCPaymentClientSkuDetails}
     *
     * @param itemType     sku type
     * @param productDetails The original {@link ProductDetails}
     * @return GPCPaymentClientSkuDetails
     * @throws JSONException JSONException
     */
    public GPCPaymentClientSkuDetails buildSkuDetails(String itemType, ProductDetails productDetails) throws JSONException {
        // Convert ProductDetails to SkuDetails
        GPCPaymentClientSkuDetails gpcSkuDetails = new GPCPaymentClientSkuDetails();
        // itemType is the type the caller asked for, while type is the one the product reports;
        // the price branch below is chosen by the reported type.
        gpcSkuDetails.setItemType(itemType);
        gpcSkuDetails.setSku(productDetails.getProductId());
        gpcSkuDetails.setType(productDetails.getProductType());
        gpcSkuDetails.setTitle(productDetails.getName());
        gpcSkuDetails.setDescription(productDetails.getDescription());
        LogUtils.d(TAG, "ProductDetails " + gpcSkuDetails.getSku() + "," + gpcSkuDetails.getType() + ": " + gpcSkuDetails.getTitle());
        // In-App
        if (BillingClient.ProductType.INAPP.equals(gpcSkuDetails.getType())) {
            // For one-time purchase
            if (null != productDetails.getOneTimePurchaseOfferDetails()) {
                // One-time products get the same value for current and original price.
                gpcSkuDetails.setPrice(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                gpcSkuDetails.setPriceAmountMicros(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                gpcSkuDetails.setPriceCurrencyCode(productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                gpcSkuDetails.setOriginalPrice(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                gpcSkuDetails.setOriginalPriceAmountMicros(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                LogUtils.d(TAG, "ProductDetails Price:" + gpcSkuDetails.getPrice() + ", " + gpcSkuDetails.getPriceCurrencyCode() + ", " + gpcSkuDetails.getPriceAmountMicros());
            } else {
                LogUtils.e(TAG, gpcSkuDetails.getSku() + ": getOneTimePurchaseOfferDetails is null !!");
            }
        } else {
            // Parse subscription SKU properties and build them into GPCSubscriptionOfferDetails
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
            // Each offer becomes one entry of type 1 holding its tags and token, with its pricing
            // phases split into one recurring contract and a list of promotion contracts.
            if (null != offerDetailsList && offerDetailsList.size() != 0) {
                List<GPCSubscriptionOfferDetails> subscriptionOfferDetailsList = new ArrayList<>();
                for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                    GPCSubscriptionOfferDetails subscriptionOfferDetails = new GPCSubscriptionOfferDetails();
                    subscriptionOfferDetails.setType(1);
                    subscriptionOfferDetails.setTags(offerDetails.getOfferTags());
                    LogUtils.d(TAG, "ProductDetails OfferTags:" + CollectionUtils.toArrayString(offerDetails.getOfferTags()));
                    subscriptionOfferDetails.setToken(offerDetails.getOfferToken());
                    LogUtils.d(TAG, "ProductDetails OfferToken:" + offerDetails.getOfferToken());
                    for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                        GPCSubscriptionOfferDetails.Contract contract = new GPCSubscriptionOfferDetails.Contract();
                        contract.setBillingPeriod(pricingPhase.getBillingPeriod());
                        contract.setPrice(pricingPhase.getFormattedPrice());
                        contract.setPriceAmountMicros(pricingPhase.getPriceAmountMicros());
                        contract.setCurrencyCode(pricingPhase.getPriceCurrencyCode());
                        contract.setBillingCycleCount(pricingPhase.getBillingCycleCount());
                        contract.setRecurrenceMode(pricingPhase.getRecurrenceMode());
                        // The recurring phase also sets the product-level price, so with several
                        // offers the last recurring phase seen wins. An offer with a free trial
                        // phase and then a recurring phase yields one promotion contract plus the
                        // recurring price at top level. If no offer has a recurring phase, the
                        // top-level price fields are never set.
                        if (pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                            // Recurrence
                            subscriptionOfferDetails.setOriginalContract(contract);
                            gpcSkuDetails.setPrice(pricingPhase.getFormattedPrice());
                            gpcSkuDetails.setPriceAmountMicros(pricingPhase.getPriceAmountMicros());
                            gpcSkuDetails.setPriceCurrencyCode(pricingPhase.getPriceCurrencyCode());
                            gpcSkuDetails.setOriginalPrice(pricingPhase.getFormattedPrice());
                            gpcSkuDetails.setOriginalPriceAmountMicros(pricingPhase.getPriceAmountMicros());
                        } else {
                            // Promotions
                            subscriptionOfferDetails.getPromotionContracts().add(contract);
                        }
                        LogUtils.d(TAG, "ProductDetails PricingPhase BillingPeriod:" + pricingPhase.getBillingPeriod());
                        LogUtils.d(TAG, "ProductDetails PricingPhase FormattedPrice:" + pricingPhase.getFormattedPrice());
                        LogUtils.d(TAG, "ProductDetails PricingPhase PriceAmountMicros:" + pricingPhase.getPriceAmountMicros());
                        LogUtils.d(TAG, "ProductDetails PricingPhase PriceCurrencyCode:" + pricingPhase.getPriceCurrencyCode());
                        LogUtils.d(TAG, "ProductDetails PricingPhase BillingCycleCount:" + pricingPhase.getBillingCycleCount());
                        LogUtils.d(TAG, "ProductDetails PricingPhase RecurrenceMode:" + pricingPhase.getRecurrenceMode());
                        LogUtils.d(TAG, "--------------------------------------------------------------------------------");
                    }
                    subscriptionOfferDetailsList.add(subscriptionOfferDetails);
                    LogUtils.d(TAG, "==============================================================================");
                }
                gpcSkuDetails.setSubscriptionOfferDetails(subscriptionOfferDetailsList);
            } else {
                LogUtils.e(TAG, gpcSkuDetails.getSku() + ": getSubscriptionOfferDetails is null !!");
            }
        }
        return gpcSkuDetails;
    }

    /**
     * Null input gives an empty list; a purchase whose conversion throws is logged and dropped.
     */
    public final List<GPCPaymentClientPurchase> toPurchases(String productType, List<Purchase> src) {
        List<GPCPaymentClientPurchase> ds = new ArrayList<>();
        if (null != src) {
            for (Purchase p : src) {
                try {
                    GPCPaymentClientPurchase gpcPaymentClientPurchase = new GPCPaymentClientPurchase(productType, p);
                    ds.add(gpcPaymentClientPurchase);
                } catch (Exception e) {
                    LogUtils.e(TAG, "Convert Purchases", e);
                }
            }
        }
        return ds;
    }

    public interface QueryPurchasesListener {
        void onQueryPurchasesFinished(List<GPCPaymentClientPurchase> purchases);
    }

    public interface SkusDetailsResponseListener {
        void onSkusResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList);
    }

    public interface ProductsDetailsResponseListener {
        /**
         * skuDetailsList is null when the query threw or returned no list, and empty for an empty
         * product request.
         */
        void onProductsResponse(BillingResult billingResult, List<GPCPaymentClientSkuDetails> skuDetailsList);
    }
}
