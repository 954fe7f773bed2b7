package com.garbelix.sdk.payment.flow.client;

import android.content.Intent;

import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseParams;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientPurchasedListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQuerySkuDetailsResponseListener;

import java.util.List;

/**
 * A store's client: its products, the player's purchases, the purchase screen, and the consumption or
 * acknowledgement of a delivered purchase.
 */
public interface IGPCPaymentClient {
    /**
     * Ends the client's use of its store; the RuStore client releases its wrapper only when init
     * has made one.
     */
    void destroy();

    /**
     * Whether the store can sell now (a subscription when isSub).
     */
    boolean isAvailable(String featureType, boolean isSub);

    /**
     * Returns whether the store took the result; the RuStore client never does, because its
     * payments return through onNewIntent.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    /**
     * The outcome comes through the listener, not on return. The RuStore client needs init before
     * it can query, buy or consume.
     */
    void init(GPCPaymentInitParams initParams, PaymentClientInitializeListener listener);

    void queryPurchases(PaymentClientQueryPurchasesListener listener);

    /**
     * Neither list may be null: the RuStore client copies the first list and appends the second.
     */
    void querySkuDetails(List<String> inAppSkus, List<String> subscriptionSkus, PaymentClientQuerySkuDetailsResponseListener listener);

    /**
     * Buys the product: method is its type ("inapp" or "subs"), token the offer to buy, developerPayload the
     * payload for the gateway.
     */
    void purchaseFlow(String productId, String token, String method, String developerPayload,
                      GPCPaymentPurchaseParams paymentPurchaseParams, PaymentClientPurchasedListener listener);

    /**
     * The RuStore client confirms the purchase by its purchase id and passes token along as the
     * payload.
     */
    void consume(GPCPaymentClientPurchase purchase, String token, PaymentClientConsumePurchaseListener listener);

    void acknowledgePurchase(GPCPaymentClientPurchase purchase, String token, PaymentClientAcknowledgePurchaseListener listener);
}
