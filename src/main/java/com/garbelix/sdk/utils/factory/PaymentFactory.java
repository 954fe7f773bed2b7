/*
 * Returns a new payment, purchase or subscription service on each call, with no shared instance
 * and no setup needed first.
 */
package com.garbelix.sdk.utils.factory;

import com.garbelix.sdk.payment.PaymentServiceImpl;
import com.garbelix.sdk.payment.PurchaseServiceImpl;
import com.garbelix.sdk.payment.SubscriptionGatewayServiceImpl;
import com.garbelix.sdk.payment.service.PaymentService;
import com.garbelix.sdk.payment.service.PurchaseService;
import com.garbelix.sdk.payment.service.SubscriptionService;

/**
 * Hands out the payment's web services.
 */
public class PaymentFactory {

    public static PaymentService getPaymentService() {
        return new PaymentServiceImpl();
    }

    public static PurchaseService getPurchaseService() {
        return new PurchaseServiceImpl();
    }

    /**
     * Subscriptions are served by SubscriptionGatewayServiceImpl.
     */
    public static SubscriptionService getSubscriptionService() {
        return new SubscriptionGatewayServiceImpl();
    }
}
