package com.garbelix.sdk.payment.service;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.service.listener.ApprovalAppNotifyListener;
import com.garbelix.sdk.payment.service.listener.PurchaseSubmittalListener;
import com.garbelix.sdk.payment.service.listener.SubmittalAmazonOfPurchaseFinishedListener;

/**
 * The payment gateway's delivery of store purchases.
 */
public interface PurchaseService {
    /**
     * Hands an in-app purchase to the gateway, which checks it and delivers the item to the user.
     */
    void submit(GPCSDKConstant.PaymentType paymentType, String userId, String gameId, GPCPaymentClientPurchase purchase,
                String payload, PurchaseSubmittalListener listener);

    /**
     * Hands an Amazon receipt to the gateway, which checks it with the Amazon user and delivers the item to the user
     * (gameCode is the user's id).
     */
    void submitAmazon(String receiptId, String amazonUserId, String gameId, String gameCode, String sku, String payload,
                      SubmittalAmazonOfPurchaseFinishedListener listener);

    /**
     * Tells the gateway of a purchase made in a build under review (pay method "approval").
     */
    void getApprovalAppNotify(String jwsAppDataOriginal, String jwsSubDataOriginal, String jwsDeviceIdentifier, String customerId,
                              String orderNumber, String userId, ApprovalAppNotifyListener listener);
}
