/*
 * Holds one purchase limitation the server checked, as a mutable bean that the setters fill in:
 * which limitation it is, whether it applies now, and its message text.
 */
package com.garbelix.sdk.payment.bean;

/**
 * One purchase limitation the server checked: whether it limits the user now, and its message.
 */
public class GPCPaymentLimitStateResult {
    /**
     * Starts as None, not limited, with an empty message, so a result that is never filled reports
     * that nothing limits the user.
     */
    private GPCPaymentPurchaseLimitation limitation = GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone;
    private boolean limit;
    private String message = "";

    public GPCPaymentPurchaseLimitation getLimitation() {
        return limitation;
    }

    public void setLimitation(GPCPaymentPurchaseLimitation limitation) {
        this.limitation = limitation;
    }

    public boolean isLimit() {
        return limit;
    }

    public void setLimit(boolean limit) {
        this.limit = limit;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
