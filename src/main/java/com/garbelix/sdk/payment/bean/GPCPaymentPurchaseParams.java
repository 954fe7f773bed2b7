package com.garbelix.sdk.payment.bean;

/**
 * The purchase parameters a store client is handed with a purchase.
 */
public class GPCPaymentPurchaseParams extends GPCPaymentParams {
}
