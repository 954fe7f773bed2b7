package com.garbelix.sdk.payment.bean;

import com.garbelix.sdk.payment.GPCGameItemPriceSource;
import com.garbelix.sdk.payment.bean.price.BaseStandardPrice;
import com.garbelix.sdk.payment.bean.pricetag.BaseStandardPriceTag;
import com.garbelix.sdk.payment.utils.PaymentLocalize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the game's card list. Its id is also the product id of the item in the store; the store's
 * details of it (price in the player's store currency) are set once they are loaded.
 */
public class GPCGameItem {
    private Integer id;
    private String title;
    private GPCGameItemPriceTag priceTag;
    private GPCPaymentClientSkuDetails skuDetails;

    /**
     * An item of the card list: "id", "title" and the standard prices "price_cfg". Items read from
     * the cached card list (isNetworkData false) get cache prices.
     */
    public static GPCGameItem createFromJsonV2(JSONObject json, boolean isNetworkData) throws JSONException {
        GPCGameItem item = new GPCGameItem();
        // getInt throws when "id" is missing or not numeric, so that one item fails the whole
        // parse.
        item.id = json.getInt("id");
        item.title = json.optString("title");
        // Chosen once, so the price and its tag carry the same source.
        GPCGameItemPriceSource source = isNetworkData ? GPCGameItemPriceSource.GPCGameItemPriceSourceRealTime
                : GPCGameItemPriceSource.GPCGameItemPriceSourceCache;
        BaseStandardPrice standardPrice = BaseStandardPrice.create(item.id, json, source);
        // The tag is built from this item's standard price, so its text follows that price. Each
        // item gets its own PaymentLocalize.
        item.priceTag = BaseStandardPriceTag.create(item.id, standardPrice, new PaymentLocalize(), source);
        return item;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public GPCGameItemPriceTag getPriceTag() {
        return priceTag;
    }

    /**
     * Null until the store's details of the item are loaded, or when the store does not sell it.
     */
    public GPCPaymentClientSkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * The card list JSON never fills this; the details come only through this setter.
     */
    public void setSkuDetails(GPCPaymentClientSkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }
}
