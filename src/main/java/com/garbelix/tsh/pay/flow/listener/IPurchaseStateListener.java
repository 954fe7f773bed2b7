/*
 * Callbacks for the stages of one purchase; each failure callback carries the exception, and
 * onGPCPurchaseFailed also names the stage through GPCPurchaseFailureType along with the store
 * purchase.
 */
package com.garbelix.tsh.pay.flow.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.GPCPaymentGatewayResult;
import com.garbelix.tsh.pay.bean.GPCPurchaseFailureType;

/**
 * The steps of a purchase, from preparing the store to the gateway's delivery.
 */
public interface IPurchaseStateListener {

    void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException e, String sku);

    void onGPCPurchaseFailed(GPCException e, GPCPurchaseFailureType failureType, GPCPaymentClientPurchase purchase);

    /**
     * The gateway result tells which user received the item; see
     * GPCPaymentGatewayResult.deliveryState.
     */
    void onGPCPurchaseFinished(GPCException e, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result);

    void onGPCPurchasePreparingFinished(GPCException e);

    /**
     * The purchase could not be started.
     */
    void onGPCPurchaseStartingFinished(GPCException e);

    void onGPCPurchaseSuccessFromPlatfrom(GPCPaymentClientPurchase purchase);

    void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem gameItem);
}
