/*
 * Acknowledges a purchase through a payment client proxy and reduces the outcome to a boolean for
 * the caller. The constructor builds the proxy for the chosen payment type and starts its
 * initialization, with this object as the init listener, whose callback ignores the result.
 * acknowledgePurchase forwards to the proxy and converts its GPCException into success or failure.
 * destroy hands cleanup to the proxy once the caller is done.
 */
package com.garbelix.sdk.payment.flow.purchase;

import android.app.Activity;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.GooglePlayPaymentClient;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.flow.client.PaymentClientProxy;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.rustore.RustoreBillingPaymentClient;
import com.garbelix.util.LogUtils;

public class GPCPurchaseAcknowledgement implements PaymentClientInitializeListener {

    public static final String TAG = "PurchaseConsumer";

    public PaymentClientProxy paymentClient;

    public interface GPCAcknowledgePurchaseListener {

        void onAcknowledgeFinished(boolean isSuccessful);
    }

    public GPCPurchaseAcknowledgement(Activity activity, GPCPaymentInitParams initParams, GPCSDKConstant.PaymentType paymentType) {
        paymentClient = new PaymentClientProxy(activity, paymentType);
        // init is called only when the proxy wraps a GooglePlayPaymentClient or a
        // RustoreBillingPaymentClient; for any other client class the proxy is created but not
        // initialized here.
        if (paymentClient.getPaymentClient() instanceof GooglePlayPaymentClient) {
            paymentClient.init(initParams, this);
        } else if (paymentClient.getPaymentClient() instanceof RustoreBillingPaymentClient) {
            paymentClient.init(initParams, this);
        }
    }

    /**
     * Nothing here records whether initialization finished, so acknowledgePurchase does not wait
     * for it and forwards straight to the proxy.
     */
    @Override
    public void onInitialized(GPCException e) {
    }

    public void acknowledgePurchase(GPCPaymentClientPurchase purchase, String payload, final GPCAcknowledgePurchaseListener listener) {
        paymentClient.acknowledgePurchase(purchase, payload, new PaymentClientAcknowledgePurchaseListener() {
            @Override
            public void onAcknowledgeFinished(GPCException e) {
                // Every error state other than none becomes false; the exception itself is not
                // passed on to the caller's listener.
                if (e.isNone()) {
                    listener.onAcknowledgeFinished(true);
                } else {
                    listener.onAcknowledgeFinished(false);
                }
            }
        });
    }

    /**
     * The constructor always assigns the field, so null is only seen if outside code cleared this
     * public field.
     */
    public void destroy() {
        if (paymentClient != null) {
            LogUtils.i(TAG, "PurchaseAcknowledgement destroy:" + paymentClient);
            paymentClient.destroy();
        }
    }
}
