/*
 * Consumes a purchase through a payment client proxy that the constructor creates and initializes,
 * turning the proxy's error into a success flag that is passed on with the consumed purchase. The
 * initialization callback does nothing, so consumePurchase does not wait for it. destroy releases
 * the proxy.
 */
package com.garbelix.tsh.pay.flow.purchase;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.PaymentClientProxy;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientInitializeListener;

public class PurchaseConsumer implements PaymentClientInitializeListener {
    public static final String TAG = "PurchaseConsumer";
    public PaymentClientProxy paymentClient;

    public PurchaseConsumer(Activity activity, PaymentType paymentType) {
        paymentClient = new PaymentClientProxy(activity,paymentType);
        paymentClient.init(this);
    }

    public void consumePurchase(GPCPaymentClientPurchase purchase, String purchaseId, final GPCConsumePurchaseListener listener) {
        paymentClient.consume(purchase, purchaseId, new PaymentClientConsumePurchaseListener() {
            @Override
            public void onConsumeFinished(GPCException error, GPCPaymentClientPurchase consumedPurchase) {
                // The consumed purchase from the proxy is passed on in both branches; only the
                // flag differs, and it is true when the error reports none.
                if (error.isNone()) {
                    listener.onConsumeFinished(consumedPurchase, true);
                } else {
                    listener.onConsumeFinished(consumedPurchase, false);
                }
            }
        });
    }

    public void destroy() {
        if (paymentClient != null) {
            LogUtils.i(TAG, "PurchaseConsumer destroy:" + paymentClient);
            paymentClient.destroy();
        }
    }

    /**
     * Empty, so the init outcome is neither logged nor checked before consumePurchase is used.
     */
    @Override
    public void onInitialized(GPCException error) {
    }

    /**
     * Receives the purchase exactly as the proxy reported it, together with whether its error
     * reported none.
     */
    public interface GPCConsumePurchaseListener {
        void onConsumeFinished(GPCPaymentClientPurchase purchase, boolean success);
    }
}
