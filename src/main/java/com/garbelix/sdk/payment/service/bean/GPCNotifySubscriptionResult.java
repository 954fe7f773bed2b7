package com.garbelix.sdk.payment.service.bean;

/**
 * The gateway's answer to a subscription purchase it was told of: whether it took it, and the user it
 * delivered it to.
 */
public class GPCNotifySubscriptionResult {
    /**
     * SUCCESS when the gateway took the purchase, FAIL otherwise.
     */
    public GPCNotifySubscriptionResultState state;
    public String userId;
}
