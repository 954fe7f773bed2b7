// Stand-in for Google Play Billing's BillingClient (version 7): only the members this project calls. It talks to
// StandInPlayStore and answers on the main thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        // Connects at once and always answers OK; unlike the library, this stub never calls
        // onBillingServiceDisconnected.
        MAIN.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, final BillingConfigResponseListener configListener) {
        // Reports the device locale's country, not the Play account's country as the library does.
        MAIN.post(() -> configListener.onBillingConfigResponse(result(BillingResponseCode.OK, ""),
                new BillingConfig(Locale.getDefault().getCountry())));
    }

    /**
     * The store shows its purchase screen: the outcome reaches the PurchasesUpdatedListener. Only a purchase that a
     * test approved is paid; otherwise the player leaves unpaid (USER_CANCELED).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        // Uses only the first product and ignores its offer token and any subscription update
        // params, so no old subscription is replaced here.
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult outcome = StandInPlayStore.purchase(activity.getPackageName(), product,
                params.obfuscatedAccountId, params.obfuscatedProfileId, purchases);
        MAIN.post(() -> listener.onPurchasesUpdated(outcome, purchases.isEmpty() ? null : purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = StandInPlayStore.product(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        MAIN.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final boolean owned = StandInPlayStore.acknowledge(params.purchaseToken);
        MAIN.post(() -> ackListener.onAcknowledgePurchaseResponse(owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned")));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final boolean owned = StandInPlayStore.consume(params.purchaseToken);
        MAIN.post(() -> consumeListener.onConsumeResponse(owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned"), params.purchaseToken));
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as supported, whereas the library can answer
        // FEATURE_NOT_SUPPORTED.
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = StandInPlayStore.owned(params.productType);
        MAIN.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The params are ignored; the library's build throws if pending purchases were never
         * enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }
}
