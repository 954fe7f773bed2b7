package com.garbelix.sdk.payment.service.bean;

/**
 * A subscription purchase the user owns, as the store's original JSON, sent to the gateway's check.
 */
public class GPCSubscriptionReceiptData {
    /**
     * Kept as the store's JSON text, unparsed, for the gateway's check.
     */
    private final String originalJson;

    public GPCSubscriptionReceiptData(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
