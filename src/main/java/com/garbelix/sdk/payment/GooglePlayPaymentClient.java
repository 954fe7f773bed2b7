/*
 * Adapts Play Billing, through BillingManager, to the SDK's payment-client interface. init stores
 * the initialize listener and builds the wrapper with this object as its updates listener. Setup,
 * purchase and consumption outcomes come back through the BillingManager callbacks here, and every
 * other store call uses the wrapper, so it needs init to have run. A purchase's listener waits in
 * a single slot until onPurchasesUpdated; each consumption waits in a map under its purchase token
 * until onConsumeFinished. Queries and acknowledgement chain anonymous callbacks instead and keep
 * no state.
 */
package com.garbelix.sdk.payment;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseParams;
import com.garbelix.sdk.payment.flow.client.IGPCPaymentClient;
import com.garbelix.sdk.payment.flow.client.google.billing.BillingManager;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientPurchasedListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQuerySkuDetailsResponseListener;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play's store client, over the Play Billing wrapper (BillingManager). init must come first: it makes the
 * wrapper, which connects to the store. One purchase runs at a time.
 */
public class GooglePlayPaymentClient implements IGPCPaymentClient, BillingManager.BillingUpdatesListener {
    public static final String TAG = "GooglePlayPaymentClient";

    private final Activity activity;
    private BillingManager billingManager;
    private PaymentClientInitializeListener initializeListener;
    /**
     * Non-null exactly while a purchase is in flight: purchaseFlow fills it and onPurchasesUpdated
     * empties it.
     */
    private PaymentClientPurchasedListener purchasedListener;
    /** purchase token -> the consumption waiting for the store's answer */
    private final Map<String, Consumption> consumptions = new HashMap<>();

    public GooglePlayPaymentClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void init(GPCPaymentInitParams initParams, PaymentClientInitializeListener listener) {
        initializeListener = listener;
        // The outcome reaches the listener later, through onBillingClientSetupFinished or
        // onBillingClientSetupFail, not from this call; initParams is not read.
        billingManager = new BillingManager(activity, this);
    }

    @Override
    public void onBillingClientSetupFinished() {
        if (initializeListener != null) {
            initializeListener.onInitialized(GPCException.noneException());
        }
    }

    @Override
    public void onBillingClientSetupFail() {
        if (initializeListener != null) {
            initializeListener.onInitialized(GPCExceptionUtils.instantiatedException("120801", "20"));
        }
    }

    @Override
    public boolean isAvailable(String featureType, boolean isSub) {
        // featureType is not consulted. The answer is false before init or while disconnected, and
        // for a subscription also when the store does not support subscriptions.
        return billingManager != null && billingManager.connected && (!isSub || billingManager.areSubscriptionsSupported());
    }

    /**
     * Play Billing shows its own screen: no activity result is the client's.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * The owned purchases of both types, in-app first.
     */
    @Override
    public void queryPurchases(final PaymentClientQueryPurchasesListener listener) {
        // The subscription query starts only after the in-app one answers. The combined list is
        // reported with no error, since the wrapper's listener carries only a list.
        billingManager.queryPurchases(BillingClient.ProductType.INAPP, new BillingManager.QueryPurchasesListener() {
            @Override
            public void onQueryPurchasesFinished(final List<GPCPaymentClientPurchase> inAppPurchases) {
                billingManager.queryPurchases(BillingClient.ProductType.SUBS, new BillingManager.QueryPurchasesListener() {
                    @Override
                    public void onQueryPurchasesFinished(List<GPCPaymentClientPurchase> subscriptions) {
                        List<GPCPaymentClientPurchase> purchases = new ArrayList<>(inAppPurchases);
                        purchases.addAll(subscriptions);
                        listener.onQueryPurchasesFinished(GPCException.noneException(), purchases);
                    }
                });
            }
        });
    }

    /**
     * The details of the in-app products, then of the subscriptions; products the store does not sell are left out.
     */
    @Override
    public void querySkuDetails(List<String> inAppSkus, final List<String> subscriptionSkus,
                                final PaymentClientQuerySkuDetailsResponseListener listener) {
        billingManager.queryProductDetails(BillingClient.ProductType.INAPP, inAppSkus, new BillingManager.ProductsDetailsResponseListener() {
            @Override
            public void onProductsResponse(BillingResult result, final List<GPCPaymentClientSkuDetails> inAppDetails) {
                // Either step fails the whole query with "120804" over the store's code and a null
                // list, and a failed in-app step skips the subscription query. Example: 2 in-app
                // and 1 subscription details give a list of 3, in-app first.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || inAppDetails == null) {
                    listener.onSkuDetailsResponse(GPCExceptionUtils.instantiatedException("120804", "20", result.getResponseCode()), null);
                    return;
                }
                billingManager.queryProductDetails(BillingClient.ProductType.SUBS, subscriptionSkus, new BillingManager.ProductsDetailsResponseListener() {
                    @Override
                    public void onProductsResponse(BillingResult result, List<GPCPaymentClientSkuDetails> subscriptionDetails) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || subscriptionDetails == null) {
                            listener.onSkuDetailsResponse(GPCExceptionUtils.instantiatedException("120804", "20", result.getResponseCode()), null);
                            return;
                        }
                        List<GPCPaymentClientSkuDetails> details = new ArrayList<>(inAppDetails);
                        details.addAll(subscriptionDetails);
                        listener.onSkuDetailsResponse(GPCException.noneException(), details);
                    }
                });
            }
        });
    }

    /**
     * The offer token rides in the purchase parameters; the payload becomes the purchase's obfuscated account data.
     * A second purchase while one runs is refused ("-2").
     */
    @Override
    public void purchaseFlow(String productId, String token, String method, String developerPayload,
                             GPCPaymentPurchaseParams paymentPurchaseParams, PaymentClientPurchasedListener listener) {
        // A filled slot means a purchase is in flight: the new caller is answered at once, and the
        // first purchase's listener stays in place.
        if (purchasedListener != null) {
            listener.onPurchased(GPCException.exception("-2"), null);
            return;
        }
        purchasedListener = listener;
        // The result comes back through onPurchasesUpdated, not from this call.
        billingManager.purchase(productId, method, token, paymentPurchaseParams, developerPayload);
    }

    /**
     * The outcome of the purchase screen: paid purchases, "-3" when the player left unpaid, "120802" over the
     * store's code otherwise (also when the store made no purchase).
     */
    @Override
    public void onPurchasesUpdated(int responseCode, String debugMessage, List<GPCPaymentClientPurchase> purchases) {
        // The slot is cleared before any listener is called, so a listener may start the next
        // purchase from inside its callback. An update with no purchase in flight is only logged.
        PaymentClientPurchasedListener listener = purchasedListener;
        purchasedListener = null;
        if (listener == null) {
            LogUtils.w(TAG, "purchases updated with no purchase in flight:" + debugMessage);
            return;
        }
        // OK with no purchases falls to the last branch and is reported as "120802" over code OK.
        if (responseCode == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
            listener.onPurchased(GPCException.noneException(), purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onPurchased(GPCException.exception("-3"), null);
        } else {
            LogUtils.e(TAG, "purchase failed:" + responseCode + ", " + debugMessage);
            listener.onPurchased(GPCExceptionUtils.instantiatedException("120802", "20", responseCode), null);
        }
    }

    @Override
    public void consume(GPCPaymentClientPurchase purchase, String token, PaymentClientConsumePurchaseListener listener) {
        // Registered before the store call so the answer, matched by token, finds its listener. A
        // second consume of the same token replaces the first listener, which then hears nothing.
        consumptions.put(purchase.getToken(), new Consumption(purchase, listener));
        billingManager.consumePurchase(purchase.getToken(), token);
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // remove makes each consumption answered at most once; a token this client did not
        // register is ignored.
        Consumption consumption = consumptions.remove(token);
        if (consumption == null) {
            return;
        }
        GPCException exception = result == BillingClient.BillingResponseCode.OK ? GPCException.noneException()
                : GPCExceptionUtils.instantiatedException("120803", "20", result);
        consumption.listener.onConsumeFinished(exception, consumption.purchase);
    }

    @Override
    public void acknowledgePurchase(GPCPaymentClientPurchase purchase, String token, final PaymentClientAcknowledgePurchaseListener listener) {
        // An already acknowledged purchase is reported done without asking the store.
        if (purchase.isAcknowledged()) {
            listener.onAcknowledgeFinished(GPCException.noneException());
            return;
        }
        billingManager.acknowledgePurchase(purchase.getToken(), token, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                listener.onAcknowledgeFinished(result.getResponseCode() == BillingClient.BillingResponseCode.OK
                        ? GPCException.noneException()
                        : GPCExceptionUtils.instantiatedException("120805", "20", result.getResponseCode()));
            }
        });
    }

    @Override
    public void destroy() {
        // Guarded because destroy may come before init has built the wrapper.
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    /**
     * Pairs a purchase with its consume listener, so onConsumeFinished, which gets only the token,
     * can hand the purchase back.
     */
    private static final class Consumption {
        final GPCPaymentClientPurchase purchase;
        final PaymentClientConsumePurchaseListener listener;

        Consumption(GPCPaymentClientPurchase purchase, PaymentClientConsumePurchaseListener listener) {
            this.purchase = purchase;
            this.listener = listener;
        }
    }
}
