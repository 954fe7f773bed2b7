package com.garbelix.sdk.payment.service.listener;

/**
 * Told whether the gateway took the Amazon receipt (submitted) and delivered its item (fulfilled).
 */
public interface SubmittalAmazonOfPurchaseFinishedListener {
    /**
     * Answers PurchaseService.submitAmazon; receiptId names the receipt the answer is for.
     */
    void onPurchaseSubmittalFinished(boolean submitted, boolean fulfilled, String receiptId);
}
