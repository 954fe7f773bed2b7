package com.garbelix.sdk.payment.flow.client.rustore;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseParams;
import com.garbelix.sdk.payment.flow.client.IGPCPaymentClient;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientPurchasedListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQuerySkuDetailsResponseListener;
import com.garbelix.sdk.payment.listener.PaymentItemsOrdersSerialListener;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.util.LogUtils;
import com.garbelix.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * RuStore's store client, over the RuStore billing wrapper (RuStoreBillingManager). init must come first: it makes
 * the wrapper, which checks that RuStore can take payments. A purchase is made for an order of the payment gateway;
 * one purchase runs at a time.
 */
public class RustoreBillingPaymentClient implements IGPCPaymentClient, RuStoreBillingManager.BillingUpdatesListener {
    public static final String TAG = "RustoreBillingPaymentClient";
    /** The app's RuStore console id and the scheme of its link back from RuStore, in the SDK's settings asset. */
    private static final String CONSOLE_APP_ID = "payment.rustore.console_app_id";
    private static final String DEEPLINK_SCHEME = "payment.rustore.deeplink_scheme";

    private final Activity activity;
    /**
     * Null until init. queryPurchases, querySkuDetails, purchaseFlow and consume use it unchecked;
     * the other methods check it first.
     */
    private RuStoreBillingManager billingManager;
    private PaymentClientInitializeListener initializeListener;
    /**
     * Non-null while a purchase is in flight. Only notifyPurchased clears it, and clearing it lets
     * the next purchase start.
     */
    private PaymentClientPurchasedListener purchasedListener;

    public RustoreBillingPaymentClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void init(GPCPaymentInitParams initParams, PaymentClientInitializeListener listener) {
        // Stored before the wrapper is made, so a setup callback from the wrapper finds the
        // listener.
        initializeListener = listener;
        Properties settings = PropertiesUtil.getProperties(activity);
        String consoleApplicationId = settings.getProperty(CONSOLE_APP_ID);
        // A missing console id is only logged; the wrapper is still made with the empty value.
        if (TextUtils.isEmpty(consoleApplicationId)) {
            LogUtils.w(TAG, "no " + CONSOLE_APP_ID + " in " + PropertiesUtil.PROPERTIES_FILE);
        }
        billingManager = new RuStoreBillingManager(activity, consoleApplicationId, settings.getProperty(DEEPLINK_SCHEME), this);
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
            initializeListener.onInitialized(GPCExceptionUtils.instantiatedException("121001", "20"));
        }
    }

    /**
     * RuStore sells the products here one at a time, no subscriptions.
     */
    @Override
    public boolean isAvailable(String featureType, boolean isSub) {
        // False before init, and false for any subscription.
        return billingManager != null && RuStoreBillingManager.isServiceConnected(billingManager) && !isSub;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // RuStore returns through onNewIntent, so no activity result belongs to this client.
        return false;
    }

    /**
     * RuStore sends the player back by the app's link after a payment.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // A link that arrives before init is ignored.
        if (billingManager != null) {
            billingManager.onNewIntent(intent);
        }
    }

    /**
     * The paid purchases not consumed yet.
     */
    @Override
    public void queryPurchases(final PaymentClientQueryPurchasesListener listener) {
        billingManager.queryPurchases(new RuStoreBillingManager.QueryPurchasesListener() {
            @Override
            public void onQueryPurchasesFinished(int result, String errorMessage, List<GPCPaymentClientPurchase> purchases) {
                if (result == 0) {
                    listener.onQueryPurchasesFinished(GPCException.noneException(), purchases);
                } else {
                    LogUtils.e(TAG, "queryPurchases failed:" + result + ", " + errorMessage);
                    // A failure gives null purchases and carries the wrapper's code under 121005.
                    listener.onQueryPurchasesFinished(GPCExceptionUtils.instantiatedException("121005", "20", result), null);
                }
            }
        });
    }

    /**
     * The details of the products of both lists; products the store does not sell are left out.
     */
    @Override
    public void querySkuDetails(List<String> inAppSkus, List<String> subscriptionSkus, final PaymentClientQuerySkuDetailsResponseListener listener) {
        // The lists are copied into a new list, so the caller's inAppSkus is left unchanged by
        // addAll.
        List<String> productIds = new ArrayList<>(inAppSkus);
        productIds.addAll(subscriptionSkus);
        billingManager.querySkuDetailsAsync(productIds, new RuStoreBillingManager.QueryProductsListener() {
            @Override
            public void onQueryProductsFinished(int result, String errorMessage, List<GPCPaymentClientSkuDetails> skuDetails) {
                if (result == 0) {
                    listener.onSkuDetailsResponse(GPCException.noneException(), skuDetails);
                } else {
                    LogUtils.e(TAG, "querySkuDetails failed:" + result + ", " + errorMessage);
                    // A failure gives null details and carries the wrapper's code under 121004.
                    listener.onSkuDetailsResponse(GPCExceptionUtils.instantiatedException("121004", "20", result), null);
                }
            }
        });
    }

    /**
     * The gateway makes the order of the purchase first (it keeps the payload); RuStore's payment is for that order,
     * with the player's account as its developer payload. A second purchase while one runs is refused ("-2").
     */
    @Override
    public void purchaseFlow(final String productId, String token, final String method, String developerPayload,
                             GPCPaymentPurchaseParams paymentPurchaseParams, PaymentClientPurchasedListener listener) {
        // The call is refused before any state changes, so the running purchase keeps its
        // listener.
        if (purchasedListener != null) {
            listener.onPurchased(GPCException.exception("-2"), null);
            return;
        }
        // The slot is claimed before the order request, so a call made while the gateway answers
        // is refused too.
        purchasedListener = listener;
        final String accountId = paymentPurchaseParams.getAccountId();
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        // The gateway order number is what RuStore pays for. developerPayload goes only to the
        // gateway.
        PaymentFactory.getPaymentService().getRustoreOrder(accountId, gameId, productId, developerPayload,
                new PaymentItemsOrdersSerialListener() {
                    @Override
                    public void onPaymentItemsOrdersSerialFinished(GPCException exception, String orderNumber) {
                        // An error or an empty order number ends the purchase with 121006, which
                        // also frees the slot.
                        if (exception.isOccurred() || TextUtils.isEmpty(orderNumber)) {
                            LogUtils.e(TAG, "no RuStore order:" + exception.getCode());
                            notifyPurchased(GPCExceptionUtils.instantiatedException("121006", "20"), null);
                            return;
                        }
                        // The listener stays set until the wrapper reports the payment through
                        // onPurchasesUpdated.
                        billingManager.initiatePurchaseFlow(productId, method, accountId, orderNumber);
                    }
                });
    }

    /**
     * The outcome of the payment: paid purchases, "-3" when the player left unpaid, "121002" over the wrapper's code
     * otherwise (also when the player is not signed in to RuStore: its sign-in screen is shown then).
     */
    @Override
    public void onPurchasesUpdated(int responseCode, String message, List<GPCPaymentClientPurchase> purchases) {
        // Success needs a non-empty list. Code 0 with no purchases falls through to the 121002
        // branch.
        if (responseCode == 0 && purchases != null && !purchases.isEmpty()) {
            notifyPurchased(GPCException.noneException(), purchases);
        } else if (responseCode == -3) {
            // "-3" is the cancel code documented by PaymentClientPurchasedListener.
            notifyPurchased(GPCException.exception("-3"), null);
        } else {
            LogUtils.e(TAG, "purchase failed:" + responseCode + ", " + message);
            notifyPurchased(GPCExceptionUtils.instantiatedException("121002", "20", responseCode), null);
        }
    }

    /**
     * Confirms the purchase to RuStore with the payload.
     */
    @Override
    public void consume(final GPCPaymentClientPurchase purchase, String token, final PaymentClientConsumePurchaseListener listener) {
        // RuStore confirms by the purchase id. token goes along as the payload.
        billingManager.consumeAsync(purchase.getPurchaseId(), token, new RuStoreBillingManager.ConsumePurchaseListener() {
            @Override
            public void onConsumePurchaseFinished(int result, String purchaseId) {
                // The same purchase object comes back either way. A nonzero result becomes 121003.
                listener.onConsumeFinished(result == 0 ? GPCException.noneException()
                        : GPCExceptionUtils.instantiatedException("121003", "20", result), purchase);
            }
        });
    }

    /**
     * Only the other consumeAsync reports here, which this client does not use.
     */
    @Override
    public void onConsumeFinished(String token, int result) {
        LogUtils.d(TAG, "onConsumeFinished:" + token + ", " + result);
    }

    /**
     * A confirmed purchase is acknowledged; else it is confirmed now.
     */
    @Override
    public void acknowledgePurchase(GPCPaymentClientPurchase purchase, String token, final PaymentClientAcknowledgePurchaseListener listener) {
        // An acknowledged purchase succeeds without a store call.
        if (purchase.isAcknowledged()) {
            listener.onAcknowledgeFinished(GPCException.noneException());
            return;
        }
        // Acknowledging means confirming here, and the confirm outcome is passed on unchanged.
        consume(purchase, token, new PaymentClientConsumePurchaseListener() {
            @Override
            public void onConsumeFinished(GPCException exception, GPCPaymentClientPurchase purchase) {
                listener.onAcknowledgeFinished(exception);
            }
        });
    }

    @Override
    public void destroy() {
        // Before init there is no wrapper to release.
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    private void notifyPurchased(GPCException exception, List<GPCPaymentClientPurchase> purchases) {
        PaymentClientPurchasedListener listener = purchasedListener;
        // Cleared before the call, so the listener can start a new purchase from inside
        // onPurchased.
        purchasedListener = null;
        // Each listener hears at most once. An update with no purchase in flight is only logged.
        if (listener == null) {
            LogUtils.w(TAG, "purchases updated with no purchase in flight:" + exception.getCode());
            return;
        }
        listener.onPurchased(exception, purchases);
    }
}
