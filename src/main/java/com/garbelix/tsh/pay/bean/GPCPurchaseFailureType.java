package com.garbelix.tsh.pay.bean;

/**
 * Where a purchase failed: preparing the store, in the store, at the payment gateway, or the
 * player cancelled it.
 */
public enum GPCPurchaseFailureType {
    IAB_SETUP,
    IAB_PURCHASE,
    GPC_GATEWAY,
    /**
     * A cancel by the player is kept apart from store failures.
     */
    IAB_CANCELED
}
