package com.garbelix.ops;

import com.garbelix.tsh.pay.bean.GPCGameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription items of the last load, kept for the whole process: a product among them is
 * bought as a subscription.
 */
public class ItemsCache {

    private static final List<GPCGameItem> subscriptionItems = new ArrayList<>();

    public static synchronized void update(List<GPCGameItem> items) {
        // Each update replaces the whole set; a null list leaves it empty.
        subscriptionItems.clear();
        if (items != null) {
            subscriptionItems.addAll(items);
        }
    }

    public static synchronized boolean isSubscription(String productId) {
        for (GPCGameItem item : subscriptionItems) {
            // Ids compare as strings: an item with id 42 matches only the productId "42".
            if (String.valueOf(item.getId()).equals(productId)) {
                return true;
            }
        }
        return false;
    }
}
