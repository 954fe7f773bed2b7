/*
 * Loads payment items for one request at a time. loadItems claims the loading flag and asks the
 * cards loader for platform items, and the loader's callback is re-posted onto a single-thread
 * executor, where onPaymentCardsLoaded filters and stores them. When the store asks for
 * composition, the composer runs and reports back through onPaymentCardsComposed. Each of these
 * paths ends in notifyLoadFinished, which calls the listener, cancels if destroy arrived
 * meanwhile, and resets. The loading and destroyed flags together decide whether destroy cancels
 * at once or leaves cancelling to the end of the running load.
 */
package com.garbelix.tsh.pay.flow.composing;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.ItemsCache;
import com.garbelix.ops.PaymentItemsStore;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.cache.ITEMS_SOURCE;
import com.garbelix.tsh.pay.flow.listener.ILoadItemsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Both listener interfaces are implemented, but loadFromPlatform hands the loader a wrapper that
 * hops to the executor, while the composer receives this instance directly.
 */
public class PaymentItemsLoadingManager implements
        BasePaymentCardsLoader.GPCPaymentCardsLoadedListener,
        PaymentItemsComposer.GPCPaymentCardsComposedListener {

    public static final String TAG = "PaymentItemsLoadingManager";
    /**
     * Names worker threads with a counter starting at 1, so the first thread is LoadItemsTask #1;
     * because the factory is static, the counter is shared by every manager.
     */
    public static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        public final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            LogUtils.d(TAG, "LoadItems newThread");
            return new Thread(r, "LoadItemsTask #" + counter.getAndIncrement());
        }
    };

    public PaymentItemsComposer composer;
    public PaymentItemsStore itemsStore;
    public PaymentCardsLoader cardsLoader;
    public ILoadItemsListener listener;

    /**
     * Set by loadItems and cleared only in reset, so a second load cannot start until the finish
     * path of the current one completes.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);
    public AtomicBoolean destroyed = new AtomicBoolean(false);

    public boolean pending = false;
    /**
     * Moves from NONE to platform loading in loadItems, to store composing in composeIfNeeded, and
     * back to NONE in reset.
     */
    public STAGE stage = STAGE.NONE;

    /**
     * Unbounded queue for the single worker, so platform results are handled one at a time in
     * arrival order.
     */
    public final BlockingQueue<Runnable> itemQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
    /**
     * With one core thread and one maximum thread, extra tasks wait in itemQueue instead of
     * creating threads; the one-second keep-alive applies only to threads above the core size.
     */
    public final Executor executor = new ThreadPoolExecutor(1, 1, 1,
            TimeUnit.SECONDS, itemQueue, THREAD_FACTORY);

    public Timer timer = new Timer();

    public PaymentItemsLoadingManager(Activity activity, PaymentType paymentType,
                                      String publicKey,
                                      String platformId, PaymentItemsStore itemsStore) {
        composer = new PaymentItemsComposer(activity, paymentType);
        cardsLoader = new PaymentCardsLoader(publicKey, platformId);
        this.itemsStore = itemsStore;
    }

    public boolean loadItems(ILoadItemsListener listener) {
        LogUtils.i(TAG, "loadItems");
        // compareAndSet runs first, so two racing callers cannot both start a load; the destroyed
        // check is evaluated only after the flag is claimed.
        if (loading.compareAndSet(false, true) && !destroyed.get()) {
            this.listener = listener;
            stage = STAGE.TO_LOAD_ITEMS_FROM_PLATFORM;
            loadFromPlatform();
            return true;
        }
        LogUtils.d(TAG, "Disable point card loading when a loading task already exists or Manager is destroyed.");
        return false;
    }

    /**
     * Loading stage of Items.
     */
    public enum STAGE {
        NONE,
        TO_LOAD_ITEMS_FROM_PLATFORM,
        TO_LOAD_ITEMS_FROM_STORE;

        public static STAGE[] allStages() {
            return new STAGE[]{NONE, TO_LOAD_ITEMS_FROM_PLATFORM, TO_LOAD_ITEMS_FROM_STORE};
        }
    }

    /**
     * Marks the manager as destroyed. Cancels right away unless a load is running;
     * in that case cancelling happens when the load finishes.
     */
    public void destroy() {
        // Only the first destroy call can reach cancelAll, since compareAndSet fails once
        // destroyed is true.
        if (destroyed.compareAndSet(false, true) && !loading.get()) {
            cancelAll();
        }
    }

    /**
     * Cancels the composer and the timer.
     */
    public void cancelAll() {
        composer.cancel();
        timer.cancel();
    }

    /**
     * Restores the idle state.
     */
    public void reset() {
        listener = null;
        stage = STAGE.NONE;
        // Clearing loading here is what lets the next loadItems call pass its compareAndSet.
        loading.set(false);
        pending = false;
    }

    /**
     * Loads the item list from the platform; the result is handled on the loading thread.
     */
    public void loadFromPlatform() {
        LogUtils.d(TAG, "to platform load items");

        // The loader's callback only enqueues work, so onPaymentCardsLoaded runs on the manager's
        // worker thread rather than the loader's.
        BasePaymentCardsLoader.GPCPaymentCardsLoadedListener listenerNew = (error, payload) -> executor.execute(() -> {
            LogUtils.d(TAG, "onPaymentCardsLoaded");
            onPaymentCardsLoaded(error, payload);
        });

        cardsLoader.loadCards(listenerNew);
    }

    @Override
    public void onPaymentCardsComposed(GPCException error, List<GPCPaymentClientSkuDetails> skuDetails) {
        if (error.isOccurred()) {
            LogUtils.e(TAG, "onPaymentCardsComposed error.isOccurred");
            notifyLoadFinished(GPCException.noneException());
        } else {
            itemsStore.setSkuDetails(skuDetails, true);
            LogUtils.i(TAG, "get item list finish");
            notifyLoadFinished(error);
        }
        LogUtils.d(TAG, "compose end");
    }

    @Override
    public void onPaymentCardsLoaded(GPCException error, BasePaymentCardsLoader.LoadResult payload) {
        LogUtils.i(TAG, "onPaymentCardsLoaded");
        if (error.isOccurred()) {
            notifyLoadFinished(error);
            return;
        }

        // Both lists are filtered to category 11 before being stored and cached, so items of other
        // categories never reach the store.
        storeItems(ITEMS_SOURCE.LOADED_FROM_NETWORK, filterPointCardItems(payload.getGameItems()), filterPointCardItems(payload.getSkuItems()));
        composeIfNeeded();
    }

    /**
     * Composes the loaded items with the store details when needed; otherwise finishes loading.
     */

    public void composeIfNeeded() {
        LogUtils.i(TAG, "composeIfNeed");
        // The store decides whether to compose; the else branch finishes at once, and the compose
        // branch finishes when the composer calls onPaymentCardsComposed.
        if (itemsStore.shouldCompose()) {
            stage = STAGE.TO_LOAD_ITEMS_FROM_STORE;
            composer.compose(itemsStore.getItemsToCompose(), itemsStore.getSkusToCompose(), this);
        } else {
            notifyLoadFinished(GPCException.noneException());
        }
    }

    /**
     * The store receives the sku list first and the game list second, the reverse of this method's
     * parameter order, and only the sku list goes to ItemsCache.
     */
    public void storeItems(ITEMS_SOURCE source, List<GPCGameItem> gameItems, List<GPCGameItem> skuDetails) {
        itemsStore.setItemsSource(source);
        itemsStore.setItems(skuDetails, gameItems);
        ItemsCache.update(skuDetails);
    }

    public void notifyLoadFinished(GPCException error) {
        LogUtils.i(TAG, "onLoadFinished");
        // After destroy the listener is skipped, but the check below still cancels the composer
        // and timer that destroy left running because a load was in progress.
        if (listener != null && !destroyed.get()) {
            LogUtils.d(TAG, "onLoadFinished--(listener != null)");
            listener.onPaymentItemsLoadFinished(error, itemsStore.getLoadedItems());
        }

        if (destroyed.get()) {
            cancelAll();
        }

        // Runs even when no listener was set, so every finish path returns the manager to idle.
        reset();
    }

    /**
     * Returns a new list that keeps input order and is empty for null or empty input; for example,
     * categories 11, 3, 11 yield the two category-11 items.
     */
    public final List<GPCGameItem> filterPointCardItems(List<GPCGameItem> items) {
        List<GPCGameItem> pointCardItems = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (GPCGameItem item : items) {
                if (item.getCategory() == 11) {
                    pointCardItems.add(item);
                }
            }
        }
        return pointCardItems;
    }

}
