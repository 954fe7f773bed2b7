package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.service.bean.GPCGameItemAndUserLimit;

/**
 * Told the card list joined with the user's purchase limit.
 */
public interface PaymentItemsAndUserLimitListener {
    /**
     * The server answered. When the exception occurred, GPCPaymentItemsLoadingManager reads no
     * items from it and reports a null list.
     */
    void onPaymentItemsLoadFinished(GPCException exception, GPCGameItemAndUserLimit itemAndUserLimit);

    /**
     * The server could not be reached or failed: the items are those of the cached card list, the exception
     * tells the failure.
     */
    void onPaymentItemsLoadFinishedWithCache(GPCException exception, GPCGameItemAndUserLimit itemAndUserLimit);
}
