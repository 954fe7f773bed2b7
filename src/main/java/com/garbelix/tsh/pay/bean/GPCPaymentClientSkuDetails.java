/*
 * Immutable holder of one product's store details, set in the constructor and only read
 * afterwards; GPCGameItem.Purchase.setSkuDetails copies the formatted price, the micros amount and
 * the currency code out of it.
 */
package com.garbelix.tsh.pay.bean;

/**
 * The store's details of a product: its formatted price, the price in micros and the currency.
 */
public class GPCPaymentClientSkuDetails {

    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public GPCPaymentClientSkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
