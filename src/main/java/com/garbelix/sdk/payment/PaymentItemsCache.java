package com.garbelix.sdk.payment;

import com.garbelix.sdk.payment.bean.GPCGameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the card list loaded last, where the purchase looks up the item it buys.
 */
public class PaymentItemsCache {
    /**
     * Both lists start empty and are only ever replaced whole by update, never edited in place, so
     * a lookup sees one load.
     */
    private List<GPCGameItem> items = new ArrayList<>();
    private List<GPCGameItem> subscriptionItems = new ArrayList<>();

    public synchronized void update(List<GPCGameItem> items, List<GPCGameItem> subscriptionItems) {
        // Copies the given lists, so later changes to the caller's lists do not reach the cache. A
        // null list reads as no items.
        this.items = items == null ? new ArrayList<GPCGameItem>() : new ArrayList<>(items);
        this.subscriptionItems = subscriptionItems == null ? new ArrayList<GPCGameItem>() : new ArrayList<>(subscriptionItems);
    }

    /**
     * Null when the loaded game items have none of this id.
     */
    public synchronized GPCGameItem findItem(String id) {
        return find(items, id);
    }

    /**
     * Null when the loaded subscription items have none of this id.
     */
    public synchronized GPCGameItem findSubscriptionItem(String id) {
        return find(subscriptionItems, id);
    }

    /**
     * Compares the item's integer id as text, so id 42 matches "42". Items without an id never
     * match, a null id matches nothing, and with duplicate ids the first item wins.
     */
    private static GPCGameItem find(List<GPCGameItem> list, String id) {
        for (GPCGameItem item : list) {
            if (item.getId() != null && String.valueOf(item.getId()).equals(id)) {
                return item;
            }
        }
        return null;
    }
}
