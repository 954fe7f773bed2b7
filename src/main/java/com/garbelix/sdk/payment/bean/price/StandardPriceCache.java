package com.garbelix.sdk.payment.bean.price;

/**
 * Standard prices read from the cached card list.
 */
public class StandardPriceCache extends BaseStandardPrice {
}
