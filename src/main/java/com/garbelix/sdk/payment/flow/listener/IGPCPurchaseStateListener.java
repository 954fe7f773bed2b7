package com.garbelix.sdk.payment.flow.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.GPCPayment;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCSubscriptionPayload;

/**
 * Told each step of the purchase engine.
 */
public interface IGPCPurchaseStateListener {
    /**
     * A purchase was refused because a purchase of the same item is still pending (not paid yet).
     */
    void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException exception, String paymentItemId);

    /**
     * The type tells which step of the engine failed. The purchase is the store's purchase at that
     * step, so the type shows how far it got. Subscription refusals and pending purchases of the
     * same item have their own callbacks.
     */
    void onGPCPurchaseFailed(GPCException exception, GPCPayment.GPCPurchaseFailureType type, GPCPaymentClientPurchase purchase);

    /**
     * The gateway delivered the purchase and the store consumed (or acknowledged) it.
     */
    void onGPCPurchaseFinished(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult gatewayResult);

    /**
     * The store client is ready (exception none) or could not start.
     */
    void onGPCPurchasePreparingFinished(GPCException exception);

    /**
     * The store's purchase screen was started (exception none), or the purchase could not start.
     */
    void onGPCPurchaseStartingFinished(GPCException exception, GPCGameItem gameItem, GPCSubscriptionPayload payload);

    /**
     * The store made the purchase; the gateway has not delivered it yet.
     */
    void onGPCPurchaseSuccessFromPlatfrom(GPCPaymentClientPurchase purchase);

    /**
     * The user already holds a subscription that the one asked for cannot replace: the user should keep paying
     * the one held.
     */
    void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem gameItemSubscribed, GPCGameItem userOwnedGameItem,
                                                            GPCSubscriptionPayload payload);
}
