package com.garbelix.sdk.payment.bean;

/**
 * What the payment gateway answered to a delivered purchase: the user it was delivered to.
 */
public class GPCPaymentGatewayResult {
    /**
     * Set once in the constructor and never changed after the gateway answers.
     */
    private final String userId;

    public GPCPaymentGatewayResult(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
