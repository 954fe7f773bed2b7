package com.garbelix.sdk.payment.utils;

/**
 * The texts of the payment that the game may set.
 */
public class PaymentLocalize {

    /**
     * The text the game set with GPCPayment.setGameItemDefaultPriceTagText ("" until it does).
     */
    public String getGameItemDefaultPriceTagText() {
        // Read on each call, so a text set later is seen here.
        return PaymentConfiguration.getInstance().getDefaultPriceTagText();
    }
}
