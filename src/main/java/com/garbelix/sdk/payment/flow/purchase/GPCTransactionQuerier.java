/*
 * Queries a payment client for the user's purchases and hands the records to a caller's listener.
 * The constructor creates the proxy for the payment type and starts initialization for the two
 * supported client classes, ignoring the init result. queryTransactions forwards to the proxy's
 * queryPurchases and relays the records, and destroy releases the proxy.
 * GPCQueryPurchasesScheduler creates one querier per start, calls queryTransactions from its timer
 * task, and destroys the querier on stop.
 */
package com.garbelix.sdk.payment.flow.purchase;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.GooglePlayPaymentClient;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.flow.client.PaymentClientProxy;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.sdk.payment.flow.client.rustore.RustoreBillingPaymentClient;
import com.garbelix.util.LogUtils;

import java.util.List;

public class GPCTransactionQuerier implements PaymentClientInitializeListener {

    public static final String TAG = "InventoryQuerier";

    public PaymentClientProxy paymentClient;

    /**
     * Pairs a product ID with a Google Play Billing Purchase; as a non-static inner class, each
     * instance needs an enclosing querier.
     */
    public class TransactionRecord {
        public String productId;  // 记录商品ID
        public Purchase purchase; // 记录商品对应的支付对象
    }

    public interface GPCQueryTransactionListener {
        void onQueriedFinish(GPCException e, List<GPCPaymentClientPurchase> purchaseRecords);
    }

    public GPCTransactionQuerier(Activity activity, GPCPaymentInitParams initParams, GPCSDKConstant.PaymentType paymentType) {
        paymentClient = new PaymentClientProxy(activity, paymentType);
        // init runs only for a GooglePlayPaymentClient or a RustoreBillingPaymentClient; other
        // client classes are created but not initialized.
        if (paymentClient.getPaymentClient() instanceof GooglePlayPaymentClient) {
            paymentClient.init(initParams, this);
        } else if (paymentClient.getPaymentClient() instanceof RustoreBillingPaymentClient) {
            paymentClient.init(initParams, this);
        }
    }

    /**
     * The init result is not stored, so queryTransactions can be called before initialization
     * finishes.
     */
    @Override
    public void onInitialized(GPCException e) {
    }

    public void queryTransactions(final GPCQueryTransactionListener listener) {
        // The listener is called from the proxy's callback, on whatever thread the proxy uses;
        // when driven by the scheduler, that listener is the scheduler itself.
        paymentClient.queryPurchases(new PaymentClientQueryPurchasesListener() {
            @Override
            public void onQueryPurchasesFinished(GPCException e, List<GPCPaymentClientPurchase> purchaseRecords) {
                LogUtils.d(TAG, "paymentClient.queryPurchases ===================");
                listener.onQueriedFinish(GPCException.noneException(), purchaseRecords);
            }
        });
    }

    /**
     * After this the querier is not reused; the scheduler builds a new one on its next start.
     */
    public void destroy() {
        if (paymentClient != null) {
            LogUtils.i(TAG, "TransactionQuerier destroy:" + paymentClient);
            paymentClient.destroy();
        }
    }
}
