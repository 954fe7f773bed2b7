package com.garbelix.sdk.payment.bean;

/**
 * Why the user may not buy now; the values are bits, so that several limitations add up to one mask.
 */
public enum GPCPaymentPurchaseLimitation {
    /**
     * Powers of two, so User and Device together give mask 3; None is 0 and adds nothing to a
     * mask.
     */
    GPCPaymentPurchaseLimitationNone(0),
    GPCPaymentPurchaseLimitationUser(1),
    GPCPaymentPurchaseLimitationDevice(2),
    GPCPaymentPurchaseLimitationRunOutOfQuota(4);

    private final int value;

    GPCPaymentPurchaseLimitation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
