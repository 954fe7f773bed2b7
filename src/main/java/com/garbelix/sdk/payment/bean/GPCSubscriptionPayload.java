package com.garbelix.sdk.payment.bean;

/**
 * A subscription the user holds: when it expires (epoch seconds) and the payload it was bought with.
 */
public class GPCSubscriptionPayload {
    /**
     * Seconds, not milliseconds; compare it with System.currentTimeMillis() / 1000.
     */
    private long expiredAt;
    /**
     * Null until set.
     */
    private GPCPaymentPayload associatedPaymentPayload;

    public long getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(long expiredAt) {
        this.expiredAt = expiredAt;
    }

    public GPCPaymentPayload getAssociatedPaymentPayload() {
        return associatedPaymentPayload;
    }

    public void setAssociatedPaymentPayload(GPCPaymentPayload associatedPaymentPayload) {
        this.associatedPaymentPayload = associatedPaymentPayload;
    }
}
