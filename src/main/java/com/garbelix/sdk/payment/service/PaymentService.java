/*
 * Declares the payment platform's requests. Each returns nothing and hands its answer to the
 * listener it is given. The QR-code pair is used in order: an order call yields a response whose
 * serial number the matching wait call takes.
 */
package com.garbelix.sdk.payment.service;

import com.garbelix.sdk.payment.bean.GPCPurchaseRestriction;
import com.garbelix.sdk.payment.listener.GPCPaymentAntiAddictionResultListener;
import com.garbelix.sdk.payment.listener.GPCPaymentLimitStateListener;
import com.garbelix.sdk.payment.listener.PaymentAdvanceOrderDataListener;
import com.garbelix.sdk.payment.listener.PaymentItemsAndUserLimitListener;
import com.garbelix.sdk.payment.listener.PaymentItemsOrdersSerialListener;
import com.garbelix.sdk.payment.listener.PaymentLimitStateWithPriorityListener;
import com.garbelix.sdk.payment.listener.PaymentOrdersNoListener;
import com.garbelix.sdk.payment.listener.PaymentQRPayListener;
import com.garbelix.sdk.payment.listener.PaymentQRWaitingForPayListener;
import com.garbelix.sdk.payment.service.listener.ApprovalAppNotifyListener;

/**
 * The payment platform's web services: the card list and the user's limits, anti-addiction, and the orders
 * of the channels that pay outside a store client (Alipay, WeChat, QR codes, Samsung, RuStore).
 */
public interface PaymentService {
    /**
     * Here pcId is an int, while the QR-pay calls take it as a String.
     */
    void antiAddiction(String ssoToken, int pcId, String payMethod, double singleQuota, double dailyQuota, double monthlyQuota,
                       String currency, GPCPaymentAntiAddictionResultListener listener);

    void getAlipayOrder(String userId, String res1, String method, String storeId, String count, String orderInfo, String metaData,
                        PaymentOrdersNoListener listener);

    /**
     * The response's sn is the value getAlipayWaitingForQRPay expects.
     */
    void getAlipayQRPay(String userId, String pcId, String count, String metaData, PaymentQRPayListener listener);

    /**
     * The timeout is in milliseconds.
     */
    void getAlipayWaitingForQRPay(String sn, int timeout, PaymentQRWaitingForPayListener listener);

    /**
     * Takes the same arguments and listener as PurchaseService's getApprovalAppNotify.
     */
    void getApprovalAppNotify(String jwsAppDataOriginal, String jwsSubDataOriginal, String jwsDeviceIdentifier, String customerId,
                              String orderNumber, String userId, ApprovalAppNotifyListener listener);

    /**
     * The listener gets the new order's serial number, or null on failure.
     */
    void getRustoreOrder(String userId, String gameId, String count, String metaData, PaymentItemsOrdersSerialListener listener);

    void getSamsungOrdersSerialNumber(String userId, String res1, String metaData, PaymentItemsOrdersSerialListener listener);

    void getWeChatOrder(String userId, String res1, String res2, String method, String count, String metaData,
                        PaymentAdvanceOrderDataListener listener);

    /**
     * The response's sn is the value getWeChatWaitingForQRPay expects.
     */
    void getWeChatQRPay(String userId, String pcId, String count, String metaData, PaymentQRPayListener listener);

    /**
     * The timeout is in milliseconds.
     */
    void getWeChatWaitingForQRPay(String sn, int timeout, PaymentQRWaitingForPayListener listener);

    /**
     * Labels are comma-separated roles; the items loading manager always passes true for
     * useForegroundChannel. The listener is called either with the server's list or, on failure,
     * with the cached one.
     */
    void loadItemsAndUserLimit(String userId, String payMethod, String labels, boolean useForegroundChannel,
                               PaymentItemsAndUserLimitListener listener);

    /**
     * This overload reports only the limitation that applies first.
     */
    void requestLimitState(String userId, String gid, int pcId, GPCPurchaseRestriction monthlyQuota, String payMethod,
                           PaymentLimitStateWithPriorityListener listener);

    /**
     * This overload reports every limitation the server checked.
     */
    void requestLimitState(String userId, String gid, int pcId, int antiAddictionEnabled, float antiAddictionPcq, String payMethod,
                           GPCPaymentLimitStateListener listener);
}
