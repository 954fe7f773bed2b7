/*
 * Consumes a purchase through a payment client proxy and reports a boolean result together with
 * the purchase. The constructor builds the proxy for the chosen payment type and starts its
 * initialization, with this object as the init listener, whose callback ignores the result.
 * consumePurchase forwards to the proxy's consume and converts its GPCException into success or
 * failure. destroy hands cleanup to the proxy.
 */
package com.garbelix.sdk.payment.flow.purchase;

import android.app.Activity;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.GooglePlayPaymentClient;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.flow.client.PaymentClientProxy;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.rustore.RustoreBillingPaymentClient;
import com.garbelix.util.LogUtils;

public class GPCPurchaseConsumer implements PaymentClientInitializeListener {

    public static final String TAG = "PurchaseConsumer";

    public PaymentClientProxy paymentClient;

    public interface GPCConsumePurchaseListener {

        void onConsumeFinished(GPCPaymentClientPurchase purchase, boolean isSuccessful);
    }

    public GPCPurchaseConsumer(Activity activity, GPCPaymentInitParams initParams, GPCSDKConstant.PaymentType paymentType) {
        paymentClient = new PaymentClientProxy(activity, paymentType);
        // init is called only when the proxy wraps a GooglePlayPaymentClient or a
        // RustoreBillingPaymentClient; other client classes are left uninitialized here.
        if (paymentClient.getPaymentClient() instanceof GooglePlayPaymentClient) {
            paymentClient.init(initParams, this);
        } else if (paymentClient.getPaymentClient() instanceof RustoreBillingPaymentClient) {
            paymentClient.init(initParams, this);
        }
    }

    /**
     * Initialization results are ignored, so consumePurchase does not wait for initialization
     * before forwarding to the proxy.
     */
    @Override
    public void onInitialized(GPCException e) {
    }

    public void consumePurchase(GPCPaymentClientPurchase purchase, String payload, final GPCConsumePurchaseListener listener) {
        paymentClient.consume(purchase, payload, new PaymentClientConsumePurchaseListener() {
            @Override
            public void onConsumeFinished(GPCException e, GPCPaymentClientPurchase purchase) {
                // The listener receives the purchase reported by the proxy callback, not the
                // method argument; every error state other than none is reduced to false.
                if (e.isNone()) {
                    listener.onConsumeFinished(purchase, true);
                } else {
                    listener.onConsumeFinished(purchase, false);
                }
            }
        });
    }

    /**
     * Null is only possible if outside code cleared the public field, since the constructor always
     * sets it.
     */
    public void destroy() {
        if (paymentClient != null) {
            LogUtils.i(TAG, "PurchaseConsumer destroy:" + paymentClient);
            paymentClient.destroy();
        }
    }
}
