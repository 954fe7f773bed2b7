/*
 * Runs a repayment purchase on the Google Play payment type and reports each step for the current
 * item to an IRepaymentListener. initialize builds a PurchaseFlowListener, PurchaseClient,
 * PaymentItemsLoadingManager and TransactionQuerier, then asks the client to prepare, with this
 * class as the IPurchaseStateListener that receives the result. onGPCPurchasePreparingFinished
 * sets the prepared and available flags that isAvailable checks before repay stores the item and
 * starts a purchase. The purchase callbacks turn client outcomes into listener calls with fixed
 * error codes. queryProducts loads items and checks existing transactions through the nested
 * ProductQueryListener, and destroy resets everything so initialize can run again.
 */
package com.garbelix.tsh.pay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbelix.operations.base.CompatProxyManager;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.error.utils.ExceptionUtils;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.PurchaseClient;
import com.garbelix.ops.PurchaseFlowListener;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.GPCPaymentGatewayResult;
import com.garbelix.tsh.pay.bean.GPCProduct;
import com.garbelix.tsh.pay.bean.GPCPurchaseFailureType;
import com.garbelix.tsh.pay.bean.GPCRepaymentItem;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.composing.PaymentItemsLoadingManager;
import com.garbelix.tsh.pay.flow.listener.ILoadItemsListener;
import com.garbelix.tsh.pay.flow.listener.IPurchaseStateListener;
import com.garbelix.tsh.pay.flow.listener.IQueryRepaymentProductsListener;
import com.garbelix.tsh.pay.flow.listener.IRepaymentListener;
import com.garbelix.tsh.pay.flow.purchase.TransactionQuerier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class {@code Repayment} working as a infrastructure to provide repayment flow.
 */
public class Repayment implements IRepayment, IPurchaseStateListener {

    /**
     * Starts as the default proxy from the constructor. It is only read in initialize to get the
     * user id, so a replacement must be set before initialize to take effect.
     */
    public RepaymentCompatProxy compatProxy;

    public IRepaymentListener listener;
    public PurchaseClient purchaseClient;
    public PurchaseFlowListener purchaseListener;
    public PaymentItemsLoadingManager itemsLoadingManager;
    public TransactionQuerier transactionQuerier;

    /**
     * Guards initialize against a second caller while preparation is running. It is cleared when
     * the preparation callback arrives.
     */
    public AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Becomes true once preparation reports back, whether or not it succeeded, and blocks any
     * further initialize until destroy.
     */
    public boolean prepared = false;
    /**
     * True only when preparation finished without an error.
     */
    public boolean available = false;
    public static final String TAG = "Repayment";

    /**
     * The item of the latest repay call; every purchase callback reports its result against this
     * item.
     */
    public GPCRepaymentItem repaymentItem;

    public Repayment() {
        compatProxy = new RepaymentDefaultCompatProxy();
    }

    @Override
    public void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException e, String sku) {
        LogUtils.i(TAG, "PurchaseFailedDueToThePendingPurchaseOfTheSameItem");
        // A pending purchase of the same item is reported as a transaction failure, with its own
        // code distinct from the other failure paths.
        listener.onTransactionPurchaseFailed(ExceptionUtils.instantiatedException("220205", "10"), repaymentItem);
    }

    public final boolean isAvailable() {
        // All three flags must agree, so repay is refused while preparation is running, after it
        // has failed, and before initialize.
        return available && !initializing.get() && prepared;
    }

    @Override
    public void destroy() {
        LogUtils.i(TAG, "destroy");
        // Resetting the flags lets the next initialize pass both the prepared check and the
        // compareAndSet guard.
        initializing = new AtomicBoolean(false);
        prepared = false;
        available = false;

        purchaseListener = null;

        // Each component is destroyed and nulled, so onActivityResult, queryProducts and repay
        // need a new initialize before they can be used again.
        if (purchaseClient != null) {
            purchaseClient.destroy();
            purchaseClient = null;
        }
        if (itemsLoadingManager != null) {
            itemsLoadingManager.destroy();
            itemsLoadingManager = null;
        }
        if (transactionQuerier != null) {
            transactionQuerier.destroy();
            transactionQuerier = null;
        }
    }

    @Override
    public void initialize(Activity activity, IRepaymentListener callback) {
        LogUtils.i(TAG, "initialize");
        // After a failed preparation, prepared is still true, so preparation can only be retried
        // by calling destroy first.
        if (prepared) {
            LogUtils.w(TAG, "Do not repeatedly call initialize !");
            return;
        }
        // compareAndSet lets only one caller move the flag from false to true; any concurrent or
        // repeated caller returns here without touching the components.
        if (!initializing.compareAndSet(false, true)) {
            LogUtils.w(TAG, "Do not call initialize while it is initializing now !");
            return;
        }
        // The listener is stored before any component is built, because every later callback
        // reports through it.
        this.listener = callback;
        PaymentType paymentType = PaymentType.GOOGLE_PLAY;
        this.purchaseListener = new PurchaseFlowListener(paymentType);
        // The user id is read once here and shared by the purchase client and the items loader.
        String userId = compatProxy.getUserId();
        purchaseClient = new PurchaseClient(activity, paymentType, CompatProxyManager.sharedInstance().getProxy().getGameId(), userId, purchaseListener);
        itemsLoadingManager = new PaymentItemsLoadingManager(activity, paymentType, userId, "android", purchaseListener);
        transactionQuerier = new TransactionQuerier(activity, paymentType);

        // Preparation reports back asynchronously to onGPCPurchasePreparingFinished, which settles
        // the flags checked by isAvailable.
        purchaseClient.prepare(this);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.i(TAG, "onActivityResult:" + requestCode);
        // Relies on initialize having built purchaseClient.
        return purchaseClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGPCPurchaseFailed(GPCException e, GPCPurchaseFailureType failureType,
                                    GPCPaymentClientPurchase purchase) {
        LogUtils.i(TAG, "onGPCPurchaseFailed");
        e.printReadableUniqueCode();
        // Gateway failures, user cancellation and all other failure types each map to a distinct
        // code; only the gateway case goes to onGatewayFailed.
        if (failureType == GPCPurchaseFailureType.GPC_GATEWAY) {
            listener.onGatewayFailed(ExceptionUtils.instantiatedException("220204", "10"), repaymentItem);
        } else if (failureType == GPCPurchaseFailureType.IAB_CANCELED) {
            listener.onTransactionPurchaseFailed(ExceptionUtils.instantiatedException("220203", "10"), repaymentItem);
        } else {
            listener.onTransactionPurchaseFailed(ExceptionUtils.instantiatedException("220202", "10"), repaymentItem);
        }
    }

    @Override
    public void onGPCPurchaseFinished(GPCException e, GPCPaymentClientPurchase purchase,
                                      GPCPaymentGatewayResult result) {
        LogUtils.i(TAG, "onGPCPurchaseFinished");
        // The gateway result may be null and is only logged. The listener is told the purchase
        // finished with noneException, whatever e holds.
        if (null != result) {
            LogUtils.i(TAG, "GPCPaymentGatewayResult:" + result.deliveryState());
        }
        listener.onTransactionPurchaseFinished(GPCException.noneException(), repaymentItem);
    }

    @Override
    public void onGPCPurchasePreparingFinished(GPCException e) {
        LogUtils.i(TAG, "onGPCPurchasePreparingFinished");

        // prepared is set and initializing is cleared before availability is decided, so
        // isAvailable sees the final state as one outcome of preparation.
        prepared = true;
        initializing.set(false);
        if (e.isNone()) {
            available = true;
        } else {
            available = false;
            e.printReadableUniqueCode();
        }
    }

    @Override
    public void onGPCPurchaseStartingFinished(GPCException e) {
        LogUtils.i(TAG, "onGPCPurchaseStartingFinished");
        // Every call to this callback is forwarded to the listener as a repayment failure,
        // whatever e contains.
        listener.onRepaymentFailed(ExceptionUtils.instantiatedException("220201", "10"), repaymentItem);
    }

    @Override
    public void onGPCPurchaseSuccessFromPlatfrom(GPCPaymentClientPurchase purchase) {
        LogUtils.i(TAG, "onGPCPurchaseSuccessFromPlatfrom");
        listener.onTransactionPurchasePurchased(GPCException.noneException(), repaymentItem);
    }

    @Override
    public void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem gameItem) {
    }

    @Override
    public void queryProducts(IQueryRepaymentProductsListener listener) {
        LogUtils.i(TAG, "queryProducts");
        // The parameter hides the listener field; product results go only to this caller, not to
        // the repayment listener.
        ProductQueryListener loadListener = new ProductQueryListener(transactionQuerier, listener);
        itemsLoadingManager.loadItems(loadListener);
    }

    @Override
    public void repay(GPCRepaymentItem repaymentItem) {
        LogUtils.i(TAG, "repay");
        // When repay is refused, the failure is reported for the item that was passed in, and the
        // stored repaymentItem is left as it was.
        if (!isAvailable()) {
            LogUtils.i(TAG, "isAvailable false");
            listener.onRepaymentFailed(ExceptionUtils.instantiatedException("220201", "10"), repaymentItem);
            return;
        }
        // Purchasing is reported first, and the item is stored before the purchase starts so that
        // every callback it triggers refers to this item.
        listener.onTransactionPurchasePurchasing(GPCException.noneException(), repaymentItem);
        this.repaymentItem = repaymentItem;
        purchaseClient.purchase(repaymentItem.id, null);
    }

    @Override
    public void setRepaymentCompatProxy(RepaymentCompatProxy proxy) {
        this.compatProxy = proxy;
    }


    /**
     * Joins the two asynchronous steps of a product query: items loaded by the loading manager,
     * then past transactions from the querier, so that a single onQueried call reports both the
     * products and whether any of them was already bought.
     */
    public static class ProductQueryListener implements ILoadItemsListener {

        public TransactionQuerier querier;
        public IQueryRepaymentProductsListener listener;

        public ProductQueryListener(TransactionQuerier querier, IQueryRepaymentProductsListener productsListener) {
            this.querier = querier;
            this.listener = productsListener;
        }

        @Override
        public void onPaymentItemsLoadFinished(GPCException e, List<GPCGameItem> items) {
            LogUtils.i(TAG, "onPaymentItemsLoadFinished");
            // A load error is passed through with false and an empty product list, and no
            // transaction query is made.
            if (e.isOccurred()) {
                listener.onQueried(e, false, new ArrayList<GPCProduct>());
            } else {
                queryPurchases(items);
            }
        }

        public final void queryPurchases(List<GPCGameItem> items) {
            // Products are built before the asynchronous query and captured by the callback, so
            // the match test uses the same list that is reported.
            final List<GPCProduct> products = toProducts(items);
            // With no listener nothing is queried, since no result could be delivered.
            if (listener != null) {
                querier.queryPurchases(new TransactionQuerier.GPCQueryTransactionListener() {
                    @Override
                    public void onQueriedFinish(GPCException e, List<GPCPaymentClientPurchase> transactions) {
                        LogUtils.i(TAG, "query transactions finish");
                        // The query's own error is not passed on; the listener always gets
                        // noneException, and a null or empty transaction list simply gives false.
                        listener.onQueried(GPCException.noneException(),
                            hasMatchingPurchase(transactions, products), products);
                    }
                });
            }
        }

        // Only items of category 11 are offered as repayment products.
        public final List<GPCProduct> toProducts(List<GPCGameItem> items) {
            List<GPCProduct> products = new ArrayList<>();
            // A null or empty item list yields an empty product list, not null.
            if (items != null && items.size() > 0) {
                for (GPCGameItem item : items) {
                    if (item.getCategory() == 11) {
                        GPCProduct product = new GPCProduct();
                        // The numeric id becomes the string compared against purchase SKUs; for
                        // example, item id 1001 gives "1001", which matches a purchase whose SKU
                        // is "1001".
                        product.id = String.valueOf(item.getId());
                        product.price = item.getPurchase().getThirdPlatformOriginalCurrencyPrice();
                        product.currencySymbol = "";
                        product.currencyCode = item.getPurchase().getThirdPlatformPriceCurrencyCode();
                        product.priceAmountMicros = item.getPurchase().getGooglePlayPriceAmountMicros();
                        products.add(product);
                    }
                }
            }

            return products;
        }

        /**
         * Returns true at the first product whose id equals any purchase's SKU, and false when
         * either list is null or empty. TextUtils.equals also counts two null values as equal.
         */
        public final boolean hasMatchingPurchase(List<GPCPaymentClientPurchase> purchases, List<GPCProduct> products) {
            if (purchases != null && purchases.size() > 0 && products != null && products.size() > 0) {
                for (GPCPaymentClientPurchase purchase : purchases) {
                    for (GPCProduct product : products) {
                        if (TextUtils.equals(product.id, purchase.getSku())) {
                            LogUtils.i(TAG, "find a order with same order id from orders.");
                            return true;
                        }
                    }
                }
            }
            return false;
        }

    }
}
