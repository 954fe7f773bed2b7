package com.garbelix.sdk.payment.service.bean;

import com.garbelix.sdk.payment.bean.GPCGameItem;

import java.util.List;

/**
 * The card list (game items and subscription items) with the user's purchase limit (a mask of
 * GPCPaymentPurchaseLimitation values).
 */
public class GPCGameItemAndUserLimit {
    private final List<GPCGameItem> subscriptionItems;
    private final List<GPCGameItem> gameItems;
    /**
     * A mask of GPCPaymentPurchaseLimitation values; the loading manager starts from the None
     * value before the first load.
     */
    private final int purchaseLimit;

    /**
     * Subscription items come first here, game items second. Either list may be null, which the
     * loading manager treats as empty.
     */
    public GPCGameItemAndUserLimit(List<GPCGameItem> subscriptionItems, List<GPCGameItem> gameItems, int purchaseLimit) {
        this.subscriptionItems = subscriptionItems;
        this.gameItems = gameItems;
        this.purchaseLimit = purchaseLimit;
    }

    public List<GPCGameItem> getGameItems() {
        return gameItems;
    }

    public List<GPCGameItem> getSubscriptionItems() {
        return subscriptionItems;
    }

    public int getPurchaseLimit() {
        return purchaseLimit;
    }
}
