package com.garbelix.sdk.payment.service;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.payment.service.bean.GPCSubscriptionReceiptData;
import com.garbelix.sdk.payment.service.listener.GPCCheckSubscriptionListener;
import com.garbelix.sdk.payment.service.listener.GPCSubscriptionAvailableListener;
import com.garbelix.sdk.payment.service.listener.GPCSubscriptionNotifiedListener;

import java.util.List;

/**
 * The payment gateway's subscriptions: whether the user may subscribe to a product, whether it is for sale,
 * and the delivery of a subscription purchase.
 */
public interface SubscriptionService {
    /**
     * The receipts are the user's owned subscriptions; the answer tells whether the product may
     * replace them.
     */
    void checkSubscription(String uid, String gameCode, String productId, List<GPCSubscriptionReceiptData> receiptDataList,
                           String payloadString, GPCCheckSubscriptionListener listener);

    /**
     * The listener's retry profile is given when the request may be sent again.
     */
    void isSubscriptionAvailable(String userId, String gameCode, String productId, GPCSubscriptionAvailableListener listener);

    /**
     * The purchase token is the store's signed purchase data, the public key its signature.
     */
    void notifySubscription(GPCSDKConstant.PaymentType paymentType, String userId, String gameCode, String purchaseToken,
                            String publicKey, String transactionId, String payloadString, GPCSubscriptionNotifiedListener listener);
}
