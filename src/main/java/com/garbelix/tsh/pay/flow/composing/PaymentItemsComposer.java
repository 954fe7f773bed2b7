/*
 * compose first turns both card lists into id strings, then replaces any earlier store client with
 * a new one and initializes it; on success it queries details for both id lists in one call. Each
 * result reaches the listener only while the cancelled flag is unset, and an init error ends the
 * flow with null details. cancel() sets that flag and destroys the current client.
 */
package com.garbelix.tsh.pay.flow.composing;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.PaymentClientProxy;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.bean.PaymentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the store for its details of the loaded items (in-app) and subscription items. After
 * cancel() no result is passed on.
 */
public class PaymentItemsComposer {
    private static final String TAG = "PaymentItemsComposer";

    private final Activity activity;
    private final PaymentType paymentType;
    private PaymentClientProxy paymentClient;
    /**
     * volatile so that a cancel() made on one thread is seen by callbacks running on another.
     */
    private volatile boolean cancelled;

    public PaymentItemsComposer(Activity activity, PaymentType paymentType) {
        this.activity = activity;
        this.paymentType = paymentType;
    }

    public void compose(List<GPCGameItem> items, List<GPCGameItem> skus, final GPCPaymentCardsComposedListener listener) {
        final List<String> inAppIds = ids(items);
        final List<String> subscriptionIds = ids(skus);
        if (paymentClient != null) {
            paymentClient.destroy();
        }
        // The callbacks use this local, not the field, so they query the client they started with
        // even after cancel() sets the field to null.
        final PaymentClientProxy client = new PaymentClientProxy(activity, paymentType);
        paymentClient = client;
        client.init(error -> {
            if (cancelled) {
                return;
            }
            if (error.isOccurred()) {
                listener.onPaymentCardsComposed(error, null);
                return;
            }
            client.querySkuDetails(inAppIds, subscriptionIds, (detailsError, skuDetails) -> {
                LogUtils.d(TAG, "store details of " + (skuDetails == null ? 0 : skuDetails.size()) + " items");
                if (!cancelled) {
                    listener.onPaymentCardsComposed(detailsError, skuDetails);
                }
            });
        });
    }

    /**
     * The flag is never reset, so any later compose on this instance also passes nothing on.
     */
    public void cancel() {
        cancelled = true;
        if (paymentClient != null) {
            paymentClient.destroy();
            paymentClient = null;
        }
    }

    private static List<String> ids(List<GPCGameItem> items) {
        List<String> ids = new ArrayList<>();
        for (GPCGameItem item : items) {
            // An id of 1001 becomes "1001", the store's product id for that card.
            ids.add(String.valueOf(item.getId()));
        }
        return ids;
    }

    public interface GPCPaymentCardsComposedListener {
        void onPaymentCardsComposed(GPCException error, List<GPCPaymentClientSkuDetails> skuDetails);
    }
}
