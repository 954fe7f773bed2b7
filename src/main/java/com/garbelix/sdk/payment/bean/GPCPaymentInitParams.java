package com.garbelix.sdk.payment.bean;

/**
 * What a store client needs to start. Google Play needs nothing beyond the Activity.
 */
public class GPCPaymentInitParams {

    @Override
    public String toString() {
        // There are no fields, so every instance prints the same text.
        return "GPCPaymentInitParams{}";
    }
}
