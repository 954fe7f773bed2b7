package com.garbelix.sdk.payment.utils;

/**
 * The game's settings of the payment: the text shown for an item whose price is not known.
 */
public class PaymentConfiguration {
    private static PaymentConfiguration instance;

    /**
     * Never null: the setter turns null into an empty string.
     */
    private String defaultPriceTagText = "";

    /**
     * Synchronized, so concurrent first calls make only one instance; later calls keep that
     * instance.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new PaymentConfiguration();
        }
    }

    /**
     * Creates the instance on first use, so init need not be called first.
     */
    public static synchronized PaymentConfiguration getInstance() {
        init();
        return instance;
    }

    public String getDefaultPriceTagText() {
        return defaultPriceTagText;
    }

    public void setDefaultPriceTagText(String defaultPriceTagText) {
        this.defaultPriceTagText = defaultPriceTagText == null ? "" : defaultPriceTagText;
    }
}
