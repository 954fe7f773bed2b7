/*
 * Picks one store client from the payment type when constructed and forwards every
 * IGPCPaymentClient call to it unchanged, arguments and listener alike. The rest of the SDK can
 * then talk to Google Play, Samsung or RuStore through one type. The chosen client is fixed for
 * the proxy's life, so activity results, new intents and billing calls all reach the same
 * instance. Results come back only through the caller's listeners or the forwarded return value.
 */
package com.garbelix.sdk.payment.flow.client;

import android.app.Activity;
import android.content.Intent;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.payment.GooglePlayPaymentClient;
import com.garbelix.sdk.payment.SamsungPaymentClient;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseParams;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientPurchasedListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQuerySkuDetailsResponseListener;
import com.garbelix.sdk.payment.flow.client.rustore.RustoreBillingPaymentClient;
import com.garbelix.util.LogUtils;

import java.util.List;

/**
 * The store client of the payment type. A type without a client here has none (getPaymentClient is null):
 * callers check it before using the proxy. Amazon's purchases go through amazon_iap.GPCIapManager.
 */
public class PaymentClientProxy implements IGPCPaymentClient {
    public static final String TAG = "PaymentClientProxy";

    /**
     * Final and set once, by the constructor; it is null when the type has no client. The
     * forwarding methods below dereference it directly, so each presumes the type had a client.
     */
    private final IGPCPaymentClient paymentClient;

    /**
     * The activity goes to the chosen client, and the choice depends only on paymentType. For
     * example, RUSTORE builds a RustoreBillingPaymentClient, while a type matching no branch is
     * logged and left without a client.
     */
    public PaymentClientProxy(Activity activity, GPCSDKConstant.PaymentType paymentType) {
        if (paymentType == GPCSDKConstant.PaymentType.GOOGLE_PLAY) {
            paymentClient = new GooglePlayPaymentClient(activity);
        } else if (paymentType == GPCSDKConstant.PaymentType.SAMSUNG) {
            paymentClient = new SamsungPaymentClient(activity);
        } else if (paymentType == GPCSDKConstant.PaymentType.RUSTORE) {
            paymentClient = new RustoreBillingPaymentClient(activity);
        } else {
            LogUtils.e(TAG, "no store client for " + paymentType);
            paymentClient = null;
        }
    }

    /**
     * Returns the same instance the proxy forwards to, so a null here means no forwarding call can
     * be made.
     */
    public IGPCPaymentClient getPaymentClient() {
        return paymentClient;
    }

    @Override
    public void destroy() {
        // The proxy holds nothing of its own to release; cleanup is entirely the client's.
        paymentClient.destroy();
    }

    @Override
    public boolean isAvailable(String featureType, boolean isSub) {
        return paymentClient.isAvailable(featureType, isSub);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The boolean is the client's own answer to whether it handled the result; RuStore's
        // client always answers false.
        return paymentClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // RuStore's client learns of a finished payment this way, so the activity must pass its
        // new intents on.
        paymentClient.onNewIntent(intent);
    }

    @Override
    public void init(GPCPaymentInitParams initParams, PaymentClientInitializeListener listener) {
        // For RuStore's client this must come before the queries and purchases, which use the
        // billing wrapper made during init.
        paymentClient.init(initParams, listener);
    }

    @Override
    public void queryPurchases(PaymentClientQueryPurchasesListener listener) {
        paymentClient.queryPurchases(listener);
    }

    @Override
    public void querySkuDetails(List<String> inAppSkus, List<String> subscriptionSkus, PaymentClientQuerySkuDetailsResponseListener listener) {
        paymentClient.querySkuDetails(inAppSkus, subscriptionSkus, listener);
    }

    @Override
    public void purchaseFlow(String productId, String token, String method, String developerPayload,
                             GPCPaymentPurchaseParams paymentPurchaseParams, PaymentClientPurchasedListener listener) {
        paymentClient.purchaseFlow(productId, token, method, developerPayload, paymentPurchaseParams, listener);
    }

    @Override
    public void consume(GPCPaymentClientPurchase purchase, String token, PaymentClientConsumePurchaseListener listener) {
        paymentClient.consume(purchase, token, listener);
    }

    @Override
    public void acknowledgePurchase(GPCPaymentClientPurchase purchase, String token, PaymentClientAcknowledgePurchaseListener listener) {
        paymentClient.acknowledgePurchase(purchase, token, listener);
    }
}
