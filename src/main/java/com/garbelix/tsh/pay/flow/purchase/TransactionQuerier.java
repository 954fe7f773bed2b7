/*
 * Wraps a payment client proxy to query purchases and passes the purchase list on to a
 * GPCQueryTransactionListener. The constructor creates and initializes the proxy, onInitialized
 * only logs the result, and destroy releases the proxy.
 */
package com.garbelix.tsh.pay.flow.purchase;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.PaymentClientProxy;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientQueryPurchasesListener;

import java.util.List;

public class TransactionQuerier implements PaymentClientInitializeListener {
    public static final String TAG = "InventoryQuerier";
    public PaymentClientProxy paymentClient;

    public TransactionQuerier(Activity activity, PaymentType paymentType) {
        paymentClient = new PaymentClientProxy(activity,paymentType);
        paymentClient.init(this);
    }

    public void queryPurchases(GPCQueryTransactionListener listener) {
        // The caller's listener is captured by the anonymous callback and is invoked only when the
        // proxy reports that the query has finished.
        paymentClient.queryPurchases(new PaymentClientQueryPurchasesListener() {
            @Override
            public void onQueryPurchasesFinished(GPCException error, List<GPCPaymentClientPurchase> purchases) {
                LogUtils.d(TAG, "paymentClient.queryPurchases ===================");
                listener.onQueriedFinish(GPCException.noneException(), purchases);
            }
        });
    }

    public void destroy() {
        if (paymentClient != null) {
            LogUtils.i(TAG, "TransactionQuerier destroy:" + paymentClient);
            paymentClient.destroy();
        }
    }

    /**
     * Only logs the outcome; queryPurchases does not wait for it or check it.
     */
    @Override
    public void onInitialized(GPCException error) {
        if (error.isOccurred()) {
            LogUtils.e(TAG, "PaymentClientProxy init failed: " + error);
        } else {
            LogUtils.d(TAG, "PaymentClientProxy init success");
        }
    }

    /**
     * Implemented by QueryPurchasesScheduler, which forwards results to its own listener while it
     * is scheduled.
     */
    public interface GPCQueryTransactionListener {
        void onQueriedFinish(GPCException error, List<GPCPaymentClientPurchase> purchases);
    }
}
