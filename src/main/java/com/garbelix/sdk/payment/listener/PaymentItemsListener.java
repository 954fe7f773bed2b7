package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCGameItem;

import java.util.List;

/**
 * Told the game items and subscription items of the card list.
 */
public interface PaymentItemsListener {
    /**
     * Items from the server: items are the game items, subItems the subscription items.
     */
    void onComplete(GPCException exception, List<GPCGameItem> items, List<GPCGameItem> subItems);

    /**
     * The items come from the cached card list; the exception tells why the server's could not be had.
     */
    void onCompleteCacheData(GPCException exception, List<GPCGameItem> items, List<GPCGameItem> subItems);
}
