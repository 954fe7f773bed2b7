package com.garbelix.ops;

import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.flow.cache.ITEMS_SOURCE;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the last load: the game's items (in-app) and the subscription items, and whether the
 * store's details of them are set yet.
 */
public class PaymentItemsStore {

    private ITEMS_SOURCE itemsSource;
    private List<GPCGameItem> gameItems = new ArrayList<>();
    private List<GPCGameItem> skuItems = new ArrayList<>();
    private boolean composed;

    public synchronized void setItemsSource(ITEMS_SOURCE itemsSource) {
        this.itemsSource = itemsSource;
    }

    /**
     * New items: their store details are to be loaded again.
     */
    public synchronized void setItems(List<GPCGameItem> skuItems, List<GPCGameItem> gameItems) {
        // The lists are kept as given, not copied, and must be non-null, because shouldCompose()
        // and all() use them directly.
        this.skuItems = skuItems;
        this.gameItems = gameItems;
        composed = false;
    }

    /**
     * Whether there are items whose store details are not loaded yet.
     */
    public synchronized boolean shouldCompose() {
        // False once composed, or when both lists are empty and there is nothing to load.
        return !composed && (!gameItems.isEmpty() || !skuItems.isEmpty());
    }

    public synchronized List<GPCGameItem> getItemsToCompose() {
        // Returns a copy, so the caller can iterate it while setItems runs.
        return new ArrayList<>(gameItems);
    }

    public synchronized List<GPCGameItem> getSkusToCompose() {
        return new ArrayList<>(skuItems);
    }

    /**
     * Sets the store's details on the items of the same id.
     *
     * @param composed whether the items count as composed, so that shouldCompose() is false until
     *                 the next setItems
     */
    public synchronized void setSkuDetails(List<GPCPaymentClientSkuDetails> skuDetails, boolean composed) {
        if (skuDetails != null) {
            for (GPCPaymentClientSkuDetails details : skuDetails) {
                for (GPCGameItem item : all()) {
                    // Matching is by string id, so one details entry updates every item with that
                    // id in either list.
                    if (String.valueOf(item.getId()).equals(details.getSku())) {
                        item.getPurchase().setSkuDetails(details);
                    }
                }
            }
        }
        // composed is set even when skuDetails is null, so passing true marks a load without
        // details as done.
        this.composed = composed;
    }

    /**
     * The game's items and then the subscription items.
     */
    public synchronized List<GPCGameItem> getLoadedItems() {
        return all();
    }

    private List<GPCGameItem> all() {
        List<GPCGameItem> items = new ArrayList<>(gameItems);
        items.addAll(skuItems);
        return items;
    }
}
