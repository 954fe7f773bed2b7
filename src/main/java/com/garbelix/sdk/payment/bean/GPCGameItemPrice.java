package com.garbelix.sdk.payment.bean;

/**
 * The price of a game item in one currency.
 */
public interface GPCGameItemPrice {
    double getAmount();

    String getCurrency();

    /**
     * In the currency of getCurrency, like getAmount.
     */
    double getOriginalAmount();

    GPCGameItemPricingContract getPriceContract();
}
