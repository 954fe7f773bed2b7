package com.garbelix.sdk.payment.flow.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCGameItem;

import java.util.List;

/**
 * Called at most once per load of GPCPaymentItemsLoadingManager, and never after its destroy.
 */
public interface IGPCLoadItemsListener {
    /**
     * The game items then the subscription items of the card list, with the store's details where the store
     * sells them; null on failure.
     */
    void onPaymentItemsLoadFinished(GPCException exception, List<GPCGameItem> items);
}
