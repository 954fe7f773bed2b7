package com.garbelix.sdk.payment.service.bean;

/**
 * Whether a QR code order was paid.
 */
public class GPCQRWaitingForPayResult {
    /**
     * False until set, so a fresh result reads as not paid.
     */
    private boolean paid;

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
