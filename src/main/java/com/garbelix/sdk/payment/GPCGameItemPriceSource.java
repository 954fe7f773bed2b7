package com.garbelix.sdk.payment;

/**
 * Where the standard prices of a game item came from: the server just now, or the cached card list.
 */
public enum GPCGameItemPriceSource {
    /**
     * Prices read from the cached card list, not fetched for this request.
     */
    GPCGameItemPriceSourceCache,
    GPCGameItemPriceSourceRealTime
}
