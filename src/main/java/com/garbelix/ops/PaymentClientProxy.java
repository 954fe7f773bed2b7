/*
 * Wraps a Play Billing client for one Activity: init builds and connects it, and each later query,
 * purchase, acknowledgement or consumption first checks isReady and otherwise answers at once with
 * a disconnected error. Billing results reach the tsh.pay listeners as GPCException values built
 * by failure and notConnected. Purchase and product queries run in-app first and then
 * subscriptions, the second async call chained inside the first one's callback. A purchase keeps
 * its listener and product type in fields that onPurchasesUpdated reads, so one purchase flow at a
 * time is tracked, and destroy drops that listener and ends the connection.
 */
package com.garbelix.ops;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.error.utils.ExceptionUtils;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientPurchasedListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientQuerySkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The repayment's store client: Google Play Billing (the only store of tsh.pay.bean.PaymentType).
 * Store errors come back as "2203xx" exceptions with the billing response code underneath; a
 * purchase that could not be started (no connection, a product the store does not sell) is
 * "220307", a purchase the store ended unpaid "220304".
 */
public class PaymentClientProxy implements PurchasesUpdatedListener {
    public static final String TAG = "PaymentClientProxy";

    private final Activity activity;
    private final PaymentType paymentType;
    /**
     * Null until init runs; isReady treats null as not connected.
     */
    private BillingClient billingClient;
    /**
     * Set only while a launched purchase flow waits for onPurchasesUpdated; it is cleared there,
     * after a failed launch and in destroy.
     */
    private PaymentClientPurchasedListener purchasedListener;
    /**
     * The product type of the last launched flow, used to label the purchases that
     * onPurchasesUpdated reports; it is not cleared.
     */
    private String purchaseType;

    public PaymentClientProxy(Activity activity, PaymentType paymentType) {
        this.activity = activity;
        this.paymentType = paymentType;
    }

    /**
     * Must run before any other call; each call builds a new client and replaces the field.
     */
    public void init(final PaymentClientInitializeListener listener) {
        // Pending purchases are enabled for one-time products only, so in-app purchases can come
        // back pending and be paid later.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
        // setListener(this) above sends every purchase outcome to onPurchasesUpdated of this
        // object.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                LogUtils.d(TAG, paymentType + " setup:" + result.getResponseCode());
                // The listener hears the setup result: OK gives the none exception, any other code
                // gives "220301" over that code, e.g. BILLING_UNAVAILABLE (3) gives 220301 with
                // "3" underneath.
                listener.onInitialized(failure("220301", result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; nothing here reconnects, so later calls find
                // isReady false and answer with a disconnected error.
                LogUtils.w(TAG, paymentType + " disconnected");
            }
        });
    }

    /**
     * Play Billing 7 does not use activity results.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The in-app purchases and then the subscriptions the player owns.
     */
    public void queryPurchases(final PaymentClientQueryPurchasesListener listener) {
        // Without a ready client the listener hears "220302" over SERVICE_DISCONNECTED and a null
        // list.
        if (!isReady()) {
            listener.onQueryPurchasesFinished(notConnected("220302"), null);
            return;
        }
        // Shared by both callbacks: in-app purchases are added first, then subscriptions, each in
        // the order the store returns them.
        final List<GPCPaymentClientPurchase> found = new ArrayList<>();
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (inAppResult, inApp) -> {
                    // A failed in-app query ends here: the subscription query is not made and the
                    // listener gets a null list.
                    if (failure("220302", inAppResult).isOccurred()) {
                        listener.onQueryPurchasesFinished(failure("220302", inAppResult), null);
                        return;
                    }
                    add(found, BillingClient.ProductType.INAPP, inApp);
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (subsResult, subs) -> {
                                // Subscriptions are added whatever their result (add skips a null
                                // list), so on a failed subscription query the listener gets the
                                // 220302 error together with the in-app purchases already found.
                                add(found, BillingClient.ProductType.SUBS, subs);
                                listener.onQueryPurchasesFinished(failure("220302", subsResult), found);
                            });
                });
    }

    /**
     * The store's details of the in-app products and of the subscriptions (their first pricing
     * phase); products the store does not sell are left out.
     */
    public void querySkuDetails(final List<String> inAppSkus, final List<String> subscriptionSkus,
                                final PaymentClientQuerySkuDetailsResponseListener listener) {
        // Without a ready client the listener hears "220303" over SERVICE_DISCONNECTED and a null
        // list.
        if (!isReady()) {
            listener.onSkuDetailsResponse(notConnected("220303"), null);
            return;
        }
        final List<GPCPaymentClientSkuDetails> details = new ArrayList<>();
        // An empty id list answers OK with no products and makes no store call, so an empty in-app
        // list goes straight on to the subscriptions.
        queryProductDetails(BillingClient.ProductType.INAPP, inAppSkus, (inAppResult, inApp) -> {
            for (ProductDetails product : inApp) {
                details.add(toSkuDetails(product));
            }
            queryProductDetails(BillingClient.ProductType.SUBS, subscriptionSkus, (subsResult, subs) -> {
                for (ProductDetails product : subs) {
                    details.add(toSkuDetails(product));
                }
                // The in-app error takes precedence over the subscription one; the details list is
                // passed even with an error and holds whatever both queries returned.
                GPCException error = failure("220303", inAppResult);
                listener.onSkuDetailsResponse(error.isOccurred() ? error : failure("220303", subsResult), details);
            });
        });
    }

    /**
     * Shows the store's purchase screen for the product; the outcome reaches the listener. The
     * user id goes with the purchase as its obfuscated account id.
     */
    public void purchaseFlow(final String productId, final String productType, final String userId,
                             final PaymentClientPurchasedListener listener) {
        if (!isReady()) {
            listener.onPurchased(notConnected("220307"), null);
            return;
        }
        // The product is looked up under the type the caller chose; looked up under the other type
        // the store returns nothing and the purchase is refused below.
        queryProductDetails(productType, Collections.singletonList(productId), (result, products) -> {
            // An empty answer, from a failed query or a product the store does not sell, gives
            // 220307 with the query's response code underneath, e.g. "0" when the query itself
            // returned OK.
            if (products.isEmpty()) {
                LogUtils.e(TAG, "the store does not sell " + productId);
                listener.onPurchased(ExceptionUtils.instantiatedException("220307", "10")
                        .underlyingException(GPCException.exception("" + result.getResponseCode())), null);
                return;
            }
            BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(products.get(0));
            // Only subscriptions carry offer details; the first offer's token is set, which the
            // billing flow needs to buy a subscription.
            if (products.get(0).getSubscriptionOfferDetails() != null) {
                product.setOfferToken(products.get(0).getSubscriptionOfferDetails().get(0).getOfferToken());
            }
            // Stored before the launch, because the outcome of this flow arrives later in
            // onPurchasesUpdated.
            purchasedListener = listener;
            purchaseType = productType;
            BillingResult launched = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(product.build()))
                    .setObfuscatedAccountId(userId)
                    .build());
            // A launch that fails at once never reaches onPurchasesUpdated, so the stored listener
            // is dropped and told here.
            if (failure("220307", launched).isOccurred()) {
                purchasedListener = null;
                listener.onPurchased(failure("220307", launched), null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The listener is taken and cleared before use, so one flow's outcome reaches it once; an
        // update with no flow waiting is only logged.
        PaymentClientPurchasedListener listener = purchasedListener;
        purchasedListener = null;
        if (listener == null) {
            LogUtils.w(TAG, "purchases updated with no purchase flow:" + result.getResponseCode());
            return;
        }
        List<GPCPaymentClientPurchase> found = new ArrayList<>();
        // Purchases are labelled with the type of the last launched flow; a null list adds
        // nothing.
        add(found, purchaseType, purchases);
        // OK gives none; USER_CANCELED (1), ITEM_ALREADY_OWNED (7) and any other code give 220304
        // with that code underneath, which PurchaseClient sorts into cancelled, already owned and
        // other failures.
        listener.onPurchased(failure("220304", result), found);
    }

    public void acknowledgePurchase(GPCPaymentClientPurchase purchase, String purchaseId,
                                    final PaymentClientAcknowledgePurchaseListener listener) {
        if (!isReady()) {
            listener.onAcknowledgeFinished(notConnected("220306"));
            return;
        }
        // An already acknowledged purchase answers success at once without a store call.
        if (purchase.isAcknowledged()) {
            listener.onAcknowledgeFinished(GPCException.noneException());
            return;
        }
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getToken()).build(),
                result -> listener.onAcknowledgeFinished(failure("220306", result)));
    }

    public void consume(final GPCPaymentClientPurchase purchase, String purchaseId,
                        final PaymentClientConsumePurchaseListener listener) {
        if (!isReady()) {
            listener.onConsumeFinished(notConnected("220305"), purchase);
            return;
        }
        // Consumption is keyed by the purchase token; the listener gets the same purchase object
        // back with the result.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build(),
                (result, token) -> listener.onConsumeFinished(failure("220305", result), purchase));
    }

    public void destroy() {
        // Dropping the listener first means an update that arrives during teardown is only logged.
        purchasedListener = null;
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Ready means init has run and the connection is up; the client's isReady turns false after a
     * disconnect.
     */
    private boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    private interface ProductsListener {
        void onProducts(BillingResult result, List<ProductDetails> products);
    }

    /**
     * Builds one product entry per id with the given type; no ids answer OK with an empty list and
     * no store call, and a null store list becomes empty, so the listener's list is never null.
     */
    private void queryProductDetails(String productType, List<String> productIds, final ProductsListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        }
        if (products.isEmpty()) {
            listener.onProducts(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    new ArrayList<ProductDetails>());
            return;
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> listener.onProducts(result, details == null ? new ArrayList<ProductDetails>() : details));
    }

    /**
     * A one-time product is priced from its one-time offer; any other product is taken as a
     * subscription and priced by the first pricing phase of its first offer, so a subscription
     * that opens with a free trial shows 0 micros.
     */
    private static GPCPaymentClientSkuDetails toSkuDetails(ProductDetails product) {
        if (product.getOneTimePurchaseOfferDetails() != null) {
            ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
            return new GPCPaymentClientSkuDetails(product.getProductId(), offer.getFormattedPrice(),
                    offer.getPriceAmountMicros(), offer.getPriceCurrencyCode());
        }
        ProductDetails.PricingPhase phase = product.getSubscriptionOfferDetails().get(0).getPricingPhases()
                .getPricingPhaseList().get(0);
        return new GPCPaymentClientSkuDetails(product.getProductId(), phase.getFormattedPrice(),
                phase.getPriceAmountMicros(), phase.getPriceCurrencyCode());
    }

    /**
     * Each purchase is wrapped with the given item type; one that throws while being wrapped is
     * logged and left out, and the rest still get through.
     */
    private static void add(List<GPCPaymentClientPurchase> found, String itemType, List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            try {
                found.add(new GPCPaymentClientPurchase(itemType, purchase));
            } catch (Exception e) {
                LogUtils.e(TAG, "unreadable purchase", e);
            }
        }
    }

    /**
     * None for an OK result; otherwise the code over the billing response code.
     */
    private static GPCException failure(String code, BillingResult result) {
        // Example: ITEM_UNAVAILABLE (4) passed with "220303" returns 220303 with an underlying
        // exception of code "4"; the failure is logged each time this runs.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return GPCException.noneException();
        }
        LogUtils.e(TAG, code + ": " + result.getResponseCode() + " " + result.getDebugMessage());
        return ExceptionUtils.instantiatedException(code, "10")
                .underlyingException(GPCException.exception("" + result.getResponseCode()));
    }

    /**
     * Same shape as failure but without a billing result: the underlying code is
     * SERVICE_DISCONNECTED (-1).
     */
    private static GPCException notConnected(String code) {
        return ExceptionUtils.instantiatedException(code, "10")
                .underlyingException(GPCException.exception("" + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
    }
}
