/*
 * Drives a load through asynchronous callbacks. loadItems claims the loading flag and asks the
 * payment service for the card list. onItemsLoaded records the limit, fills the cache and, when a
 * store client exists, starts queryPage, which calls itself from each store answer until the pages
 * run out. Every path ends in exactly one finish call. finish releases the listener and the flag
 * that loadItems set. The constructor must create the store client before any load, because
 * paymentClient is read on each one.
 */
package com.garbelix.sdk.payment.flow.composing;

import android.app.Activity;
import android.text.TextUtils;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.PaymentItemsCache;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseLimitation;
import com.garbelix.sdk.payment.flow.client.PaymentClientProxy;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQuerySkuDetailsResponseListener;
import com.garbelix.sdk.payment.flow.listener.IGPCLoadItemsListener;
import com.garbelix.sdk.payment.listener.PaymentItemsAndUserLimitListener;
import com.garbelix.sdk.payment.service.PaymentService;
import com.garbelix.sdk.payment.service.bean.GPCGameItemAndUserLimit;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the items of one user: the card list with the user's purchase limit (the cached card list when the server
 * fails), then, when store prices are wanted, the store's details of the items, pageSize products per query. The
 * items go to the items cache and to the listener. One load runs at a time.
 */
public class GPCPaymentItemsLoadingManager implements PaymentClientInitializeListener {
    public static final String TAG = "PaymentItemsLoading";

    /**
     * A value of zero or less puts every id into one page; see queryPage.
     */
    private final int pageSize;
    private final String userId;
    private final String channel;
    private final boolean thirdPlatformPrice;
    private final List<String> roles;
    private final PaymentItemsCache itemsCache;
    private final PaymentService paymentService;
    /**
     * Stays null when store prices are not wanted or the proxy holds no client; loads then end
     * with the card list alone.
     */
    private PaymentClientProxy paymentClient;
    /**
     * Claimed with compareAndSet in loadItems and cleared only in finish, so two racing callers
     * cannot both start a load.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Volatile so callbacks on other threads see a destroy; once it is set, loadItems refuses and
     * finish skips the listener.
     */
    private volatile boolean destroyed = false;
    private int purchaseLimit = GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone.getValue();
    /**
     * The running load's listener; finish takes it and clears it.
     */
    private IGPCLoadItemsListener listener;

    public GPCPaymentItemsLoadingManager(int pageSize, Activity activity, GPCPaymentInitParams initParams,
                                         GPCSDKConstant.PaymentType paymentType, String userId, String channel,
                                         boolean thirdPlatformPrice, List<String> roles, PaymentItemsCache itemsCache) {
        this.pageSize = pageSize;
        this.userId = userId;
        this.channel = channel;
        this.thirdPlatformPrice = thirdPlatformPrice;
        this.roles = roles;
        this.itemsCache = itemsCache;
        this.paymentService = PaymentFactory.getPaymentService();
        if (thirdPlatformPrice) {
            PaymentClientProxy proxy = new PaymentClientProxy(activity, paymentType);
            if (proxy.getPaymentClient() != null) {
                paymentClient = proxy;
                // Initialization reports to onInitialized, which only logs; loads neither wait for
                // nor read its result.
                paymentClient.init(initParams, this);
            }
        }
    }

    @Override
    public void onInitialized(GPCException exception) {
        LogUtils.d(TAG, "store client started:" + exception.isNone());
    }

    /**
     * False when a load runs already or the manager is destroyed (the listener is then not called).
     */
    public boolean loadItems(final IGPCLoadItemsListener listener) {
        if (destroyed || !loading.compareAndSet(false, true)) {
            LogUtils.w(TAG, "loading already or destroyed.");
            return false;
        }
        this.listener = listener;
        // Roles are comma-joined, for example ["vip","new"] becomes "vip,new"; null roles send an
        // empty string.
        String labels = roles == null ? "" : TextUtils.join(",", roles);
        paymentService.loadItemsAndUserLimit(userId, channel, labels, true, new PaymentItemsAndUserLimitListener() {
            @Override
            public void onPaymentItemsLoadFinished(GPCException exception, GPCGameItemAndUserLimit itemAndUserLimit) {
                // A server error with no cache fallback reaches the listener with that exception
                // and null items.
                if (exception.isOccurred()) {
                    finish(exception, null);
                } else {
                    onItemsLoaded(itemAndUserLimit);
                }
            }

            @Override
            public void onPaymentItemsLoadFinishedWithCache(GPCException exception, GPCGameItemAndUserLimit itemAndUserLimit) {
                LogUtils.w(TAG, "card list from the cache, the server failed:" + exception.getCode());
                onItemsLoaded(itemAndUserLimit);
            }
        });
        return true;
    }

    public int getPurchaseLimit() {
        return purchaseLimit;
    }

    /**
     * The loading flag is left as it is; a load in flight still reaches finish, which resets the
     * flag but does not call the listener.
     */
    public void destroy() {
        destroyed = true;
        if (paymentClient != null) {
            paymentClient.destroy();
        }
    }

    private void onItemsLoaded(GPCGameItemAndUserLimit itemAndUserLimit) {
        // Stored before the store query, so getPurchaseLimit gives the new limit while store pages
        // are still loading.
        purchaseLimit = itemAndUserLimit.getPurchaseLimit();
        final List<GPCGameItem> items = orEmpty(itemAndUserLimit.getGameItems());
        final List<GPCGameItem> subscriptionItems = orEmpty(itemAndUserLimit.getSubscriptionItems());
        // The cache gets the card list before any store details are attached.
        itemsCache.update(items, subscriptionItems);
        // Game items first, then subscription items; this is the list the listener receives.
        final List<GPCGameItem> all = new ArrayList<>(items);
        all.addAll(subscriptionItems);
        if (paymentClient == null) {
            finish(GPCException.noneException(), all);
            return;
        }
        queryPage(ids(items), ids(subscriptionItems), 0, all, new ArrayList<GPCPaymentClientSkuDetails>());
    }

    /**
     * Queries the page-th page of both id lists, then the next; after the last page the details go to their
     * items. A failed query ends the paging: the items keep what was found so far.
     */
    private void queryPage(final List<String> inAppIds, final List<String> subscriptionIds, final int page,
                           final List<GPCGameItem> all, final List<GPCPaymentClientSkuDetails> found) {
        // With pageSize 2, 5 in-app ids and 3 subscription ids, the pages start at 0, 2 and 4, and
        // page 3 (from 6) ends the paging. With pageSize 0 the same lists make one page of size 5.
        // Two empty lists end at once.
        int size = pageSize > 0 ? pageSize : Math.max(inAppIds.size(), subscriptionIds.size());
        int from = page * size;
        if (from >= inAppIds.size() && from >= subscriptionIds.size()) {
            attach(all, found);
            finish(GPCException.noneException(), all);
            return;
        }
        paymentClient.querySkuDetails(slice(inAppIds, from, size), slice(subscriptionIds, from, size),
                new PaymentClientQuerySkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(GPCException exception, List<GPCPaymentClientSkuDetails> skuDetails) {
                        // A failed page is still reported as success: items keep the details of
                        // earlier pages, and the rest have none.
                        if (exception.isOccurred()) {
                            LogUtils.e(TAG, "store details not loaded:" + exception.getCode());
                            attach(all, found);
                            finish(GPCException.noneException(), all);
                            return;
                        }
                        found.addAll(skuDetails);
                        // The recursion goes through the store callback, so each page is requested
                        // only after the previous page has answered.
                        queryPage(inAppIds, subscriptionIds, page + 1, all, found);
                    }
                });
    }

    private static List<String> slice(List<String> ids, int from, int size) {
        // Both bounds are clamped to the list size, so a list shorter than the page gives an empty
        // or partial slice. For example, 3 ids from 2 with size 2 give [2,3). The slice is a copy,
        // not a view.
        return new ArrayList<>(ids.subList(Math.min(from, ids.size()), Math.min(from + size, ids.size())));
    }

    /**
     * Each item gets the store's details of the product with its id.
     */
    private static void attach(List<GPCGameItem> items, List<GPCPaymentClientSkuDetails> details) {
        for (GPCGameItem item : items) {
            for (GPCPaymentClientSkuDetails detail : details) {
                // Ids are compared as strings. Every matching detail is set in turn, so when
                // several share a sku the last one wins.
                if (String.valueOf(item.getId()).equals(detail.getSku())) {
                    item.setSkuDetails(detail);
                }
            }
        }
    }

    private static List<GPCGameItem> orEmpty(List<GPCGameItem> items) {
        return items == null ? new ArrayList<GPCGameItem>() : items;
    }

    private static List<String> ids(List<GPCGameItem> items) {
        List<String> ids = new ArrayList<>();
        for (GPCGameItem item : items) {
            ids.add(String.valueOf(item.getId()));
        }
        return ids;
    }

    private void finish(GPCException exception, List<GPCGameItem> items) {
        IGPCLoadItemsListener listener = this.listener;
        // The listener is cleared and the flag reset before the callback runs, so the listener may
        // start a new load from inside it.
        this.listener = null;
        loading.set(false);
        if (!destroyed && listener != null) {
            listener.onPaymentItemsLoadFinished(exception, items);
        }
    }
}
