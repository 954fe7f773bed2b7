/*
 * Drives a purchase from the store to delivery: prepare connects PaymentClientProxy and, once
 * setup succeeds, starts the periodic purchase query; purchase launches the store flow; deliver
 * submits each paid purchase to the payment gateway, then acknowledges it and consumes in-app
 * ones. Both fresh purchases and those found by the scheduled query go through deliver, which keys
 * on the purchase token so one purchase is not submitted twice at once. Only fresh purchases are
 * reported to the state listener. The purchase, setup, schedule and finish paths check the
 * destroyed flag that destroy sets before it stops the scheduler and tears down the helpers.
 */
package com.garbelix.ops;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.garbelix.operations.migrate.bean.GeneralResponse;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.error.utils.ExceptionUtils;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.service.request.cgi.builder.ServiceRequestAGBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.GPCPaymentGatewayResult;
import com.garbelix.tsh.pay.bean.GPCPurchaseFailureType;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.tsh.pay.flow.listener.IPurchaseStateListener;
import com.garbelix.tsh.pay.flow.purchase.PurchaseAcknowledgement;
import com.garbelix.tsh.pay.flow.purchase.PurchaseConsumer;
import com.garbelix.tsh.pay.flow.purchase.QueryPurchasesScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The repayment's purchase flow: the store's purchase, its submittal to the payment gateway, then
 * its acknowledgement and (in-app) consumption. Once prepared, the owned purchases are queried on
 * the scheduler's interval and those not delivered yet are submitted again.
 */
public class PurchaseClient implements PaymentClientInitializeListener,
        QueryPurchasesScheduler.GPCQueryPurchasesScheduleResultListener {
    public static final String TAG = "PurchaseClient";
    /**
     * The gateway path that submit posts each purchase to.
     */
    private static final String NOTIFY_PATH = "/pay/gateway/android/app/notify";

    private final String gameId;
    private final String userId;
    private final PurchaseFlowListener flowListener;
    private final PaymentClientProxy paymentClient;
    private final PurchaseAcknowledgement acknowledgement;
    private final PurchaseConsumer consumer;
    private final QueryPurchasesScheduler scheduler;
    /** Tokens of the purchases being delivered, so that one purchase is submitted once at a time. */
    private final Set<String> delivering = new HashSet<>();
    /**
     * Set by prepare and used for every report, so prepare must run before purchase.
     */
    private IPurchaseStateListener listener;
    /**
     * Keeps the scheduler from starting twice if setup reports success more than once, and tells
     * destroy whether to stop it.
     */
    private boolean scheduled;
    private boolean destroyed;

    public PurchaseClient(Activity activity, PaymentType paymentType, String gameId, String userId,
                          PurchaseFlowListener flowListener) {
        this.gameId = gameId;
        this.userId = userId;
        this.flowListener = flowListener;
        // The proxy runs the purchase flow; acknowledgement, consumer and scheduler are separate
        // helpers built for the same Activity and payment type.
        paymentClient = new PaymentClientProxy(activity, paymentType);
        acknowledgement = new PurchaseAcknowledgement(activity, paymentType);
        consumer = new PurchaseConsumer(activity, paymentType);
        scheduler = new QueryPurchasesScheduler(activity, paymentType);
    }

    /**
     * Connects to the store; the listener hears onGPCPurchasePreparingFinished.
     */
    public void prepare(IPurchaseStateListener listener) {
        this.listener = listener;
        // The proxy answers through onInitialized of this object.
        paymentClient.init(this);
    }

    @Override
    public void onInitialized(GPCException error) {
        // A setup result arriving after destroy is dropped, so the scheduler is not started again.
        if (destroyed) {
            return;
        }
        // A failed setup still reaches the listener, but no scheduler is started.
        if (error.isNone() && !scheduled) {
            scheduled = true;
            scheduler.start(this);
        }
        listener.onGPCPurchasePreparingFinished(error);
    }

    /**
     * Buys the product in the store; a product of the loaded subscription items is bought as a
     * subscription. The payload is not used by Play Billing 7.
     */
    public void purchase(final String productId, String payload) {
        // ItemsCache must hold the subscription items from the last load; otherwise a subscription
        // id is looked up as in-app, the store returns nothing and the purchase ends as 220307.
        String productType = ItemsCache.isSubscription(productId) ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;
        LogUtils.i(TAG, flowListener.getPaymentType() + " purchase " + productId + " (" + productType + ")");
        paymentClient.purchaseFlow(productId, productType, userId, (error, purchases) -> {
            if (destroyed) {
                return;
            }
            // The error comes either from the start (220307) or from the store ending the flow
            // (220304); onPurchaseFailed tells them apart.
            if (error.isOccurred()) {
                onPurchaseFailed(error, productId);
                return;
            }
            // purchases is not null here: without an error it comes from onPurchasesUpdated, which
            // always passes a list.
            for (GPCPaymentClientPurchase purchase : purchases) {
                if (purchase.isPending()) {
                    // Paid later: the scheduler's query finds it once it is paid.
                    LogUtils.i(TAG, "purchase pending:" + purchase.getSku());
                    continue;
                }
                // The listener hears that the store took the payment before the gateway is asked.
                listener.onGPCPurchaseSuccessFromPlatfrom(purchase);
                deliver(purchase, true);
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return paymentClient.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        // Set first, so callbacks still in flight see it and stop reporting.
        destroyed = true;
        if (scheduled) {
            scheduled = false;
            scheduler.stop();
        }
        paymentClient.destroy();
        acknowledgement.destroy();
        consumer.destroy();
    }

    /**
     * The owned purchases that are paid and not being delivered are submitted again, without
     * telling the listener.
     */
    @Override
    public void onQueryPurchasesScheduleResult(GPCException error, List<GPCPaymentClientPurchase> purchases) {
        // Only a missing list is skipped; a list is used even when error is set.
        if (purchases == null || destroyed) {
            return;
        }
        for (GPCPaymentClientPurchase purchase : purchases) {
            // Pending purchases are left for a later query, after they are paid.
            if (!purchase.isPending()) {
                deliver(purchase, false);
            }
        }
    }

    /**
     * A purchase not started ("220307"), or ended by the store: the player cancelled (1), the item
     * is still owned by an earlier purchase not delivered yet (7), or another store error.
     */
    private void onPurchaseFailed(GPCException error, String productId) {
        // storeCode is empty when there is no underlying exception, which falls through to the
        // generic failure.
        String storeCode = error.getUnderlyingException() != null ? error.getUnderlyingException().getCode() : "";
        // Checked first because a 220307 also carries a code underneath, which must not be read as
        // a cancel or an owned item.
        if ("220307".equals(error.getCode())) {
            listener.onGPCPurchaseStartingFinished(error);
        } else if ("1".equals(storeCode)) {
            listener.onGPCPurchaseFailed(error, GPCPurchaseFailureType.IAB_CANCELED, null);
        } else if ("7".equals(storeCode)) {
            listener.OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(error, productId);
        } else {
            listener.onGPCPurchaseFailed(error, GPCPurchaseFailureType.IAB_PURCHASE, null);
        }
    }

    private void deliver(final GPCPaymentClientPurchase purchase, final boolean report) {
        synchronized (delivering) {
            // add returns false when the token is already in the set, so a second deliver of the
            // same purchase, e.g. from the scheduled query while the fresh one is at the gateway,
            // stops here.
            if (!delivering.add(purchase.getToken())) {
                return;
            }
        }
        submit(purchase, (error, result) -> {
            if (error.isOccurred()) {
                // The token is released on failure, so a later scheduled query can submit the
                // purchase again.
                done(purchase);
                if (report) {
                    listener.onGPCPurchaseFailed(error, GPCPurchaseFailureType.GPC_GATEWAY, purchase);
                }
                return;
            }
            // Acknowledgement runs only after the gateway accepted the purchase; its outcome is
            // only logged and delivery goes on either way.
            acknowledgement.acknowledgePurchase(purchase, purchase.getToken(), acknowledged -> {
                LogUtils.i(TAG, "acknowledged " + purchase.getSku() + ":" + acknowledged);
                // Subscriptions are only acknowledged; in-app items are also consumed so that they
                // can be bought again.
                if (!BillingClient.ProductType.INAPP.equals(purchase.getItemType())) {
                    finished(purchase, result, report);
                    return;
                }
                consumer.consumePurchase(purchase, purchase.getToken(), (consumed, success) -> {
                    LogUtils.i(TAG, "consumed " + purchase.getSku() + ":" + success);
                    // The consumption result is only logged; success is reported either way.
                    finished(purchase, result, report);
                });
            });
        });
    }

    /**
     * Releases the token and, for a fresh purchase while not destroyed, reports success with the
     * gateway's result.
     */
    private void finished(GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result, boolean report) {
        done(purchase);
        if (report && !destroyed) {
            listener.onGPCPurchaseFinished(GPCException.noneException(), purchase, result);
        }
    }

    private void done(GPCPaymentClientPurchase purchase) {
        synchronized (delivering) {
            delivering.remove(purchase.getToken());
        }
    }

    private interface SubmittalListener {
        void onSubmitted(GPCException error, GPCPaymentGatewayResult result);
    }

    /**
     * Submits the purchase to the payment gateway: "220401" when it refuses it (its code
     * underneath), "220402" when no answer came.
     */
    private void submit(GPCPaymentClientPurchase purchase, final SubmittalListener listener) {
        // The gateway gets the purchase's signature, order id and original JSON together with the
        // player and game ids.
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("game_id", gameId);
        params.put("signature", purchase.getSignature());
        params.put("transaction_id", purchase.getOrderId());
        params.put("signed_data", purchase.getOriginalJson());
        ModulesManager.serviceFactory().getServiceCall().call(new ServiceRequestAGBuilder(NOTIFY_PATH)
                .parameters(params)
                .method(ServiceRequest.RequestMethod.POST)
                .requestFinishListener((exception, resultString) -> {
                    // A failed request gives 220402 over the request's own exception.
                    if (exception.isOccurred()) {
                        listener.onSubmitted(ExceptionUtils.instantiatedException("220402", "10")
                                .underlyingException(exception), null);
                        return;
                    }
                    try {
                        GeneralResponse response = GeneralResponse.generator(resultString);
                        // A refusal gives 220401 over the exception built from the response.
                        if (!response.isSuccess()) {
                            LogUtils.e(TAG, "gateway refused:" + response.getError().getCode());
                            listener.onSubmitted(ExceptionUtils.instantiatedException("220401", "10")
                                    .underlyingException(response.createException()), null);
                            return;
                        }
                        // On success the data field is parsed as JSON and its "u_id", an empty
                        // string when missing, goes into the result.
                        JSONObject data = new JSONObject(response.getData());
                        listener.onSubmitted(GPCException.noneException(), new GPCPaymentGatewayResult(data.optString("u_id")));
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "gateway answer unreadable", e);
                        // An unreadable answer also counts as no answer: 220402, here with nothing
                        // underneath.
                        listener.onSubmitted(ExceptionUtils.instantiatedException("220402", "10"), null);
                    }
                }).build());
    }
}
