/*
 * Acknowledges a purchase through a payment client proxy that the constructor creates and
 * initializes, turning the proxy's error result into a boolean for the caller's listener. The
 * initialization callback does nothing, so acknowledgePurchase does not wait for it. destroy
 * releases the proxy.
 */
package com.garbelix.tsh.pay.flow.purchase;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.PaymentClientProxy;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientInitializeListener;

public class PurchaseAcknowledgement implements PaymentClientInitializeListener {
    public static final String TAG = "PurchaseConsumer";
    public PaymentClientProxy paymentClient;

    public PurchaseAcknowledgement(Activity activity, PaymentType paymentType) {
        paymentClient = new PaymentClientProxy(activity,paymentType);
        paymentClient.init(this);
    }

    public void acknowledgePurchase(GPCPaymentClientPurchase purchase, String purchaseId, final GPCAcknowledgePurchaseListener listener) {
        paymentClient.acknowledgePurchase(purchase, purchaseId, new PaymentClientAcknowledgePurchaseListener() {
            @Override
            public void onAcknowledgeFinished(GPCException error) {
                // Success means the error reports none; every other error state is passed on as
                // false.
                if (error.isNone()) {
                    listener.onAcknowledgeFinished(true);
                } else {
                    listener.onAcknowledgeFinished(false);
                }
            }
        });
    }

    public void destroy() {
        if (paymentClient != null) {
            LogUtils.i(TAG, "PurchaseAcknowledgement destroy:" + paymentClient);
            paymentClient.destroy();
        }
    }

    /**
     * Empty, so the init outcome is neither logged nor checked before acknowledgePurchase is used.
     */
    @Override
    public void onInitialized(GPCException error) {
    }

    /**
     * Receives true only when the proxy's acknowledge error reports none.
     */
    public interface GPCAcknowledgePurchaseListener {
        void onAcknowledgeFinished(boolean success);
    }
}
