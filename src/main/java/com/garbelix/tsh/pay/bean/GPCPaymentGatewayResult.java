package com.garbelix.tsh.pay.bean;

/**
 * The payment gateway's answer to a submitted purchase: the user it delivered the item to.
 */
public class GPCPaymentGatewayResult {

    private final String userId;

    /**
     * Null and empty both mean no user was named; deliveryState treats them alike.
     */
    public GPCPaymentGatewayResult(String userId) {
        this.userId = userId;
    }

    /**
     * "delivered to <user>", or "not delivered" when the gateway named no user.
     */
    public String deliveryState() {
        return userId == null || userId.isEmpty() ? "not delivered" : "delivered to " + userId;
    }
}
