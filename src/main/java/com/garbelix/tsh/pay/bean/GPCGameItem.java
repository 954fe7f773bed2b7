package com.garbelix.tsh.pay.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card of the game's card list ("id", "title", "category"). Its id is also the store's product
 * id; the store's price of it is set once the store's details are loaded.
 */
public class GPCGameItem {

    private Integer id;
    private String title;
    private int category;
    private final Purchase purchase = new Purchase();

    public static GPCGameItem createFromJson(JSONObject json) throws JSONException {
        GPCGameItem item = new GPCGameItem();
        // getInt throws when "id" is missing or not a number, and the whole card list then fails.
        item.id = json.getInt("id");
        // A missing title gives "" and a missing category 0.
        item.title = json.optString("title");
        item.category = json.optInt("category");
        return item;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCategory() {
        return category;
    }

    /**
     * How the item is bought in the store; its prices are empty until the store's details are
     * set.
     */
    public Purchase getPurchase() {
        return purchase;
    }

    public static class Purchase {

        /**
         * Empty and 0 until setSkuDetails, so an unpriced card reads as "" rather than null.
         */
        private String thirdPlatformOriginalCurrencyPrice = "";
        private String thirdPlatformPriceCurrencyCode = "";
        private long googlePlayPriceAmountMicros;

        public void setSkuDetails(GPCPaymentClientSkuDetails skuDetails) {
            thirdPlatformOriginalCurrencyPrice = skuDetails.getPrice();
            thirdPlatformPriceCurrencyCode = skuDetails.getPriceCurrencyCode();
            // Millionths of the currency unit: 1990000 is 1.99.
            googlePlayPriceAmountMicros = skuDetails.getPriceAmountMicros();
        }

        public String getThirdPlatformOriginalCurrencyPrice() {
            return thirdPlatformOriginalCurrencyPrice;
        }

        public String getThirdPlatformPriceCurrencyCode() {
            return thirdPlatformPriceCurrencyCode;
        }

        public long getGooglePlayPriceAmountMicros() {
            return googlePlayPriceAmountMicros;
        }
    }
}
