package com.garbelix.sdk.payment.bean;

/**
 * The price of a game item as text to show.
 */
public interface GPCGameItemPriceTag {
    String getText();

    /**
     * The text of the price before any discount, shown next to getText.
     */
    String getOriginalPriceText();

    boolean isDiscounted();
}
