/*
 * Subclasses fetch the card list and report it through GPCPaymentCardsLoadedListener, split into
 * one-time cards and subscription cards in a LoadResult.
 */
package com.garbelix.tsh.pay.flow.composing;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCGameItem;

import java.util.List;

/**
 * Loads the game's card list.
 */
public abstract class BasePaymentCardsLoader {

    public abstract void loadCards(GPCPaymentCardsLoadedListener listener);

    public interface GPCPaymentCardsLoadedListener {
        /**
         * In PaymentCardsLoader, payload is null whenever error is not the none exception.
         */
        void onPaymentCardsLoaded(GPCException error, LoadResult payload);
    }

    /**
     * The cards bought once (game items) and the subscription cards (sku items).
     */
    public static class LoadResult {
        private final List<GPCGameItem> gameItems;
        private final List<GPCGameItem> skuItems;

        /**
         * The lists are kept as given, not copied.
         */
        public LoadResult(List<GPCGameItem> gameItems, List<GPCGameItem> skuItems) {
            this.gameItems = gameItems;
            this.skuItems = skuItems;
        }

        public List<GPCGameItem> getGameItems() {
            return gameItems;
        }

        public List<GPCGameItem> getSkuItems() {
            return skuItems;
        }
    }
}
