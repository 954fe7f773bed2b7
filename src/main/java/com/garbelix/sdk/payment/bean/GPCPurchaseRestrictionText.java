package com.garbelix.sdk.payment.bean;

/**
 * The text shown when a purchase restriction applies.
 */
public class GPCPurchaseRestrictionText {
    private final String restricted;

    /**
     * Set once, so the restriction text cannot change after construction.
     */
    public GPCPurchaseRestrictionText(String restricted) {
        this.restricted = restricted;
    }

    public String getRestricted() {
        return restricted;
    }
}
