/*
 * Holds one store product's details: type, texts, the price both as display text and in micros
 * with its currency, the original price, and a subscription's offers. Instances are filled either
 * field by field through the setters after the no-argument constructor, or at once from a Samsung
 * ProductVo, which gives one price, so there the original price equals the current one.
 */
package com.garbelix.sdk.payment.bean;

import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.List;

/**
 * The store's details of a product: its type, texts and price in the player's store currency.
 */
public class GPCPaymentClientSkuDetails {
    private String itemType;
    private String sku;
    private String type;
    private String title;
    private String description;
    private String json;
    private String price;
    /**
     * Price in millionths of the currency unit, e.g. 990000 for 0.99.
     */
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String originalPrice;
    private long originalPriceAmountMicros;
    private List<GPCSubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Leaves every field null or zero until the setters fill them.
     */
    public GPCPaymentClientSkuDetails() {
    }

    /**
     * The details of a Samsung product: an "item" is an in-app product, anything else a subscription.
     */
    public GPCPaymentClientSkuDetails(ProductVo product) {
        // The same "inapp" or "subs" goes into both itemType and type.
        String productType = "item".equals(product.getType()) ? "inapp" : "subs";
        itemType = productType;
        type = productType;
        sku = product.getItemId();
        title = product.getItemName();
        description = product.getItemDesc();
        json = product.getJsonString();
        price = product.getItemPriceString();
        // Samsung gives the price as a decimal; Math.round takes the nearest whole number, so a
        // product of 0.99 times 1000000 that comes out slightly below 990000 in floating point
        // still gives 990000, where a cast would drop to 989999.
        priceAmountMicros = Math.round(product.getItemPrice() * 1000000);
        priceCurrencyCode = product.getCurrencyCode();
        // Samsung reports no separate original price, so the original copies the current one and
        // the two never differ for these products.
        originalPrice = price;
        originalPriceAmountMicros = priceAmountMicros;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * The formatted price, e.g. "$0.99".
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setOriginalPriceAmountMicros(long originalPriceAmountMicros) {
        this.originalPriceAmountMicros = originalPriceAmountMicros;
    }

    /**
     * The offers of a subscription (null for a one-time product).
     */
    public List<GPCSubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public void setSubscriptionOfferDetails(List<GPCSubscriptionOfferDetails> subscriptionOfferDetails) {
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }
}
