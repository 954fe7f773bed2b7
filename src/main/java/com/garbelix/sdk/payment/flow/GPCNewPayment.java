/*
 * Carries a purchase from the game's request to the store, then to the gateway and back to the
 * store, and reports each step to the IGPCPurchaseStateListener given to initialize. initialize
 * must finish successfully before pay, fraudPay or either subscribe method can start a purchase:
 * until then available stays false, and the consumer, acknowledgement and scheduler are null.
 * Three pieces of state tie the asynchronous callbacks together. The purchasing flag admits one
 * purchase flow at a time, the handled token set stops the same purchase from being submitted
 * twice at once, and the payloads storage keeps each in-flight gateway payload so that a later
 * delivery can reuse it. Deliveries the scheduler starts report to the redelivery listener, and
 * all others report to the state listener.
 */
package com.garbelix.sdk.payment.flow;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.GPCPayment;
import com.garbelix.sdk.payment.PaymentItemsCache;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCGatewayPayload;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseParams;
import com.garbelix.sdk.payment.bean.GPCSubscriptionOfferDetails;
import com.garbelix.sdk.payment.flow.client.PaymentClientProxy;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientPurchasedListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.sdk.payment.flow.listener.IGPCPurchaseStateListener;
import com.garbelix.sdk.payment.flow.purchase.GPCPurchaseAcknowledgement;
import com.garbelix.sdk.payment.flow.purchase.GPCPurchaseConsumer;
import com.garbelix.sdk.payment.flow.purchase.GPCQueryPurchasesScheduler;
import com.garbelix.sdk.payment.listener.GPCPurchaseRedeliveryListener;
import com.garbelix.sdk.payment.service.PurchaseService;
import com.garbelix.sdk.payment.service.SubscriptionService;
import com.garbelix.sdk.payment.service.bean.GPCCheckSubscriptionResult;
import com.garbelix.sdk.payment.service.bean.GPCNotifySubscriptionResult;
import com.garbelix.sdk.payment.service.bean.GPCRequestRetryProfile;
import com.garbelix.sdk.payment.service.bean.GPCSubscriptionReceiptData;
import com.garbelix.sdk.payment.service.listener.GPCCheckSubscriptionListener;
import com.garbelix.sdk.payment.service.listener.GPCSubscriptionAvailableListener;
import com.garbelix.sdk.payment.service.listener.GPCSubscriptionNotifiedListener;
import com.garbelix.sdk.payment.service.listener.PurchaseSubmittalListener;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The purchase engine. A purchase goes: the store client (PaymentClientProxy) sells it, the payment gateway
 * checks and delivers it (PurchaseService for items, SubscriptionService for subscriptions), then the store
 * consumes the item or acknowledges the subscription. Purchases that were paid but not delivered (the app
 * stopped, the gateway failed, a pending payment completed) are delivered again when the scheduler finds them
 * among the owned purchases. One purchase runs at a time.
 */
public class GPCNewPayment implements GPCQueryPurchasesScheduler.GPCQueryPurchasesScheduleResultListener {
    public static final String TAG = "GPCNewPayment";
    /** user id + "/" + product id -> gateway payload of the user's purchase of it in flight, kept until it is delivered */
    private static final String PAYLOADS = "gpc_payment_payloads";
    /**
     * Store product types that purchases report through getItemType. deliver checks for SUBS to
     * choose the gateway service, and onSubmitted checks for INAPP to choose between consuming and
     * acknowledging.
     */
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";

    private final Activity activity;
    private final GPCSDKConstant.PaymentType paymentType;
    /**
     * gameId and userId can change through the setters. payloadKey reads userId on each call, so
     * after the user changes, a payload stored for the old user is looked up under a different
     * key.
     */
    private String gameId;
    private String userId;
    private final PaymentItemsCache itemsCache;
    /**
     * An entry is cleared by writing an empty string rather than being removed, so every reader
     * treats an empty value as no payload.
     */
    private final LocalStorage payloads;
    private final PurchaseService purchaseService;
    private final SubscriptionService subscriptionService;
    private IGPCPurchaseStateListener listener;
    private PaymentClientProxy paymentClient;
    private GPCPurchaseConsumer consumer;
    private GPCPurchaseAcknowledgement acknowledgement;
    private GPCQueryPurchasesScheduler scheduler;
    private GPCPurchaseRedeliveryListener redeliveryListener;
    private boolean gameSupportMultipleRoles;
    /**
     * Set true only in the init callback and set false in destroy. It is volatile so that the
     * write from the callback is visible to callers on other threads.
     */
    private volatile boolean available;
    /**
     * startPurchase claims this flag with compareAndSet. It is released when the flow ends: on a
     * pending purchase of the same item, on an undelivered purchase of the same item, or when the
     * store's purchase callback arrives.
     */
    private final AtomicBoolean purchasing = new AtomicBoolean(false);
    /** tokens of the purchases this engine is delivering or has delivered */
    private final Set<String> handled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Only stores its collaborators and opens the payload storage. Nothing talks to the store
     * until initialize runs.
     */
    public GPCNewPayment(Activity activity, GPCSDKConstant.PaymentType paymentType, String gameId, String userId,
                         PaymentItemsCache itemsCache) {
        this.activity = activity;
        this.paymentType = paymentType;
        this.gameId = gameId;
        this.userId = userId;
        this.itemsCache = itemsCache;
        this.payloads = new LocalStorage(activity, PAYLOADS);
        this.purchaseService = PaymentFactory.getPurchaseService();
        this.subscriptionService = PaymentFactory.getSubscriptionService();
    }

    /**
     * Starts the store client; once it is ready, the helpers that consume, acknowledge and find owned purchases
     * start too, and the scheduler begins to look for purchases to deliver again.
     */
    public void initialize(final GPCPaymentInitParams initParams, final IGPCPurchaseStateListener listener) {
        // The listener is stored before the client check, so the failure below and every later
        // callback go to this listener.
        this.listener = listener;
        paymentClient = new PaymentClientProxy(activity, paymentType);
        // A proxy with no underlying client for this payment type means there is no store. The
        // failure is reported and available stays false.
        if (paymentClient.getPaymentClient() == null) {
            listener.onGPCPurchasePreparingFinished(GPCExceptionUtils.instantiatedException("120301", "10"));
            return;
        }
        paymentClient.init(initParams, new PaymentClientInitializeListener() {
            @Override
            public void onInitialized(GPCException exception) {
                // After a failed init the helpers are never built, so available stays false and
                // startPurchase and canSubscribe refuse every later purchase.
                if (exception.isOccurred()) {
                    listener.onGPCPurchasePreparingFinished(exception);
                    return;
                }
                consumer = new GPCPurchaseConsumer(activity, initParams, paymentType);
                acknowledgement = new GPCPurchaseAcknowledgement(activity, initParams, paymentType);
                scheduler = new GPCQueryPurchasesScheduler(activity, initParams, paymentType);
                // available is set before the listener is told and before the scheduler starts. A
                // purchase started from inside the listener callback is therefore accepted, and
                // redeliveries find consumer and acknowledgement ready.
                available = true;
                listener.onGPCPurchasePreparingFinished(GPCException.noneException());
                // Results of the scheduler's queries come back through
                // onQueryPurchasesScheduleResult on this engine.
                scheduler.start(GPCNewPayment.this);
            }
        });
    }

    public boolean isAvailable() {
        return available;
    }

    public void pay(String paymentItemId, GPCPaymentPayload payload) {
        // A plain purchase is a NORMAL order with an empty user id. fraudPay differs only in using
        // FRAUD_REPAY and passing the given user id.
        String gatewayPayload = GPCGatewayPayload.generateInAppItemPayload(gameId, GPCSDKConstant.OrderType.NORMAL, "", payload);
        startPurchase(paymentItemId, INAPP, gatewayPayload, new GPCPaymentPurchaseParams());
    }

    /**
     * Pays again, for the user given, an item whose earlier payment was found fraudulent.
     */
    public void fraudPay(String paymentItemId, String userId, GPCPaymentPayload payload) {
        String gatewayPayload = GPCGatewayPayload.generateInAppItemPayload(gameId, GPCSDKConstant.OrderType.FRAUD_REPAY, userId, payload);
        startPurchase(paymentItemId, INAPP, gatewayPayload, new GPCPaymentPurchaseParams());
    }

    /**
     * Asks the gateway first whether the user may subscribe: a user who holds a subscription that this one
     * cannot replace is told to keep paying it; otherwise the subscription is bought, replacing the one held.
     * The item must be among the loaded subscription items.
     */
    public void subscribeTo(final String paymentItemId, GPCPaymentPayload payload) {
        // A null item, like an engine that is not available, is reported by canSubscribe, which
        // ends the call.
        final GPCGameItem item = itemsCache.findSubscriptionItem(paymentItemId);
        if (!canSubscribe(item)) {
            return;
        }
        final String gatewayPayload = GPCGatewayPayload.generateInAppItemPayload(gameId, GPCSDKConstant.OrderType.NORMAL, "", payload);
        // The owned purchases are fetched so the gateway can see the subscriptions the user holds.
        // The exception is not checked: a failed query goes on with whatever list came back, and a
        // null list sends no receipts.
        paymentClient.queryPurchases(new PaymentClientQueryPurchasesListener() {
            @Override
            public void onQueryPurchasesFinished(GPCException exception, final List<GPCPaymentClientPurchase> owned) {
                List<GPCSubscriptionReceiptData> receipts = new ArrayList<>();
                if (owned != null) {
                    for (GPCPaymentClientPurchase purchase : owned) {
                        // Only subscription receipts are sent. Owned in-app items are left out.
                        if (SUBS.equals(purchase.getItemType())) {
                            receipts.add(new GPCSubscriptionReceiptData(purchase.getOriginalJson()));
                        }
                    }
                }
                subscriptionService.checkSubscription(userId, gameId, paymentItemId, receipts, gatewayPayload, new GPCCheckSubscriptionListener() {
                    @Override
                    public void onResult(GPCException exception, GPCCheckSubscriptionResult result) {
                        if (exception.isOccurred()) {
                            // result may be null on failure, so the held subscription's payload is
                            // passed only when the gateway returned a result.
                            listener.onGPCPurchaseStartingFinished(exception, item, result == null ? null : result.getSubscriptionPayload());
                            return;
                        }
                        // When the subscription is not changeable, nothing is bought. The game
                        // receives the requested item, the item of the linked product and the held
                        // subscription's payload.
                        if (!result.isChangeable()) {
                            listener.onGPCSubscriptionShouldMakeRecurringPaymentsInstead(item,
                                    itemsCache.findSubscriptionItem(result.getLinkedProductId()), result.getSubscriptionPayload());
                            return;
                        }
                        GPCPaymentPurchaseParams params = subscriptionParams(item, result.getPromotionToken());
                        // The held subscription is the owned purchase of the linked product. When
                        // the user owns one, the purchase becomes a replacement (type 1) carrying
                        // its token; otherwise it is a plain new subscription.
                        GPCPaymentClientPurchase held = findPurchase(owned, result.getLinkedProductId());
                        if (held != null) {
                            params.setType(1);
                            params.setOldPurchaseToken(held.getToken());
                        }
                        // startPurchase runs its own owned-purchase query, so the store is queried
                        // twice for each subscription made this way.
                        startPurchase(paymentItemId, SUBS, gatewayPayload, params);
                    }
                });
            }
        });
    }

    /**
     * The older way: buys the subscription when the gateway says it is for sale, without the check of the
     * subscription the user holds.
     */
    public void subscribeToDeprecated(final String paymentItemId, GPCPaymentPayload payload) {
        final GPCGameItem item = itemsCache.findSubscriptionItem(paymentItemId);
        if (!canSubscribe(item)) {
            return;
        }
        final String gatewayPayload = GPCGatewayPayload.generateInAppItemPayload(gameId, GPCSDKConstant.OrderType.NORMAL, "", payload);
        subscriptionService.isSubscriptionAvailable(userId, gameId, paymentItemId, new GPCSubscriptionAvailableListener() {
            @Override
            public void onResult(GPCException exception, boolean isAvailable, GPCRequestRetryProfile retryProfile) {
                // A service error is passed on as it is. A successful answer of "not available"
                // becomes its own error, and no held-subscription payload is given.
                if (exception.isOccurred() || !isAvailable) {
                    listener.onGPCPurchaseStartingFinished(exception.isOccurred() ? exception
                            : GPCExceptionUtils.instantiatedException("120306", "10"), item, null);
                    return;
                }
                // With no promotion token, subscriptionParams picks the item's first store offer.
                startPurchase(paymentItemId, SUBS, gatewayPayload, subscriptionParams(item, null));
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // True only when the store client handled the result. It is false before initialize and
        // when there is no client, so the caller can handle the result some other way.
        return paymentClient != null && paymentClient.getPaymentClient() != null
                && paymentClient.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        if (paymentClient != null && paymentClient.getPaymentClient() != null) {
            paymentClient.onNewIntent(intent);
        }
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public GPCSDKConstant.PaymentType getPaymentType() {
        return paymentType;
    }

    /**
     * A game whose users have several characters: a purchase found later whose payload (its character) is not
     * known here is left undelivered rather than given to a character the gateway would guess.
     */
    public void setGameSupportMultipleRoles(boolean supportMultipleRoles) {
        this.gameSupportMultipleRoles = supportMultipleRoles;
    }

    public void setRedeliveryListener(GPCPurchaseRedeliveryListener listener) {
        this.redeliveryListener = listener;
    }

    public void destroy() {
        // available goes false first, so purchase calls made during teardown are refused. Each
        // helper is null-checked because a failed or missing initialize never builds it.
        available = false;
        if (scheduler != null) {
            scheduler.stop();
        }
        if (consumer != null) {
            consumer.destroy();
        }
        if (acknowledgement != null) {
            acknowledgement.destroy();
        }
        if (paymentClient != null && paymentClient.getPaymentClient() != null) {
            paymentClient.destroy();
        }
    }

    /**
     * The owned purchases the scheduler found: each paid one that is not delivered yet is delivered again.
     */
    @Override
    public void onQueryPurchasesScheduleResult(GPCException exception, List<GPCPaymentClientPurchase> purchaseRecords) {
        // A null list ends the pass. The exception is not otherwise looked at.
        if (purchaseRecords == null) {
            return;
        }
        for (GPCPaymentClientPurchase purchase : purchaseRecords) {
            // Pending purchases are not paid yet, and acknowledged ones are already finished in
            // the store, so both are skipped.
            if (purchase.isPending() || purchase.isAcknowledged()) {
                continue;
            }
            // This is the payload stored when the current user started a purchase of the product.
            // It is empty after a delivery cleared it and when none was stored.
            String payload = payloads.readString(payloadKey(purchase.getSku()));
            // In a multiple-roles game, an unknown payload leaves the purchase owned for a later
            // pass. Otherwise the purchase is delivered with whatever readString returned,
            // possibly empty.
            if (TextUtils.isEmpty(payload) && gameSupportMultipleRoles) {
                LogUtils.w(TAG, "payload of " + purchase.getSku() + " unknown, not delivered to a guessed character.");
                continue;
            }
            // Marked as a redelivery, so the outcome goes to the redelivery listener rather than
            // the state listener.
            deliver(purchase, payload, true);
        }
    }

    /**
     * Reports the refusal itself, so callers only return on false. Availability is checked before
     * the item, so an engine that is not initialized reports that error even for an unknown item.
     */
    private boolean canSubscribe(GPCGameItem item) {
        if (!available) {
            listener.onGPCPurchaseStartingFinished(GPCExceptionUtils.instantiatedException("120302", "10"), item, null);
            return false;
        }
        if (item == null) {
            listener.onGPCPurchaseStartingFinished(GPCExceptionUtils.instantiatedException("120305", "10"), null, null);
            return false;
        }
        return true;
    }

    /**
     * The promotion's offer when the gateway gave one, else the subscription's base offer in the store.
     */
    private static GPCPaymentPurchaseParams subscriptionParams(GPCGameItem item, String promotionToken) {
        GPCPaymentPurchaseParams params = new GPCPaymentPurchaseParams();
        // An explicit promotion token wins. Otherwise the loop takes the first offer the store
        // lists for the item and stops; with no details or no offers, the token stays null.
        if (!TextUtils.isEmpty(promotionToken)) {
            params.setOfferToken(promotionToken);
        } else if (item.getSkuDetails() != null && item.getSkuDetails().getSubscriptionOfferDetails() != null) {
            for (GPCSubscriptionOfferDetails offer : item.getSkuDetails().getSubscriptionOfferDetails()) {
                params.setOfferToken(offer.getToken());
                break;
            }
        }
        return params;
    }

    /**
     * Refuses when a purchase of the item is still pending; delivers a paid purchase of it that was not delivered
     * instead of buying it again; else shows the store's purchase screen.
     */
    private void startPurchase(final String paymentItemId, final String productType, final String gatewayPayload,
                               final GPCPaymentPurchaseParams params) {
        // The item is looked up only so each refusal and start report can name it. It may be null,
        // and nothing below requires it.
        final GPCGameItem item = SUBS.equals(productType) ? itemsCache.findSubscriptionItem(paymentItemId)
                : itemsCache.findItem(paymentItemId);
        if (!available) {
            listener.onGPCPurchaseStartingFinished(GPCExceptionUtils.instantiatedException("120302", "10"), item, null);
            return;
        }
        // Only one caller gets past compareAndSet. A second purchase while one is running is
        // refused without touching the store.
        if (!purchasing.compareAndSet(false, true)) {
            listener.onGPCPurchaseStartingFinished(GPCExceptionUtils.instantiatedException("120303", "10"), item, null);
            return;
        }
        // The account is set from the current user at start time, after the caller has built the
        // params.
        params.setAccountId(userId);
        paymentClient.queryPurchases(new PaymentClientQueryPurchasesListener() {
            @Override
            public void onQueryPurchasesFinished(GPCException exception, List<GPCPaymentClientPurchase> owned) {
                // Only the first owned purchase of the product is examined.
                GPCPaymentClientPurchase same = findPurchase(owned, paymentItemId);
                // A pending purchase of the same item blocks a new one. The flag is released
                // before the game is told.
                if (same != null && same.isPending()) {
                    purchasing.set(false);
                    listener.OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(
                            GPCExceptionUtils.instantiatedException("120304", "10"), paymentItemId);
                    return;
                }
                // Paid but not finished in the store: this purchase is delivered instead of buying
                // the item again. The payload stored at the original start is preferred, so the
                // delivery goes where it was first meant to; the new request's payload is used
                // only when nothing was stored.
                if (same != null && !same.isAcknowledged()) {
                    purchasing.set(false);
                    String payload = payloads.readString(payloadKey(paymentItemId));
                    // The game sees the same sequence as for a new purchase: a successful start,
                    // the store's success, then the delivery result through the state listener,
                    // since redelivery is false.
                    listener.onGPCPurchaseStartingFinished(GPCException.noneException(), item, null);
                    listener.onGPCPurchaseSuccessFromPlatfrom(same);
                    deliver(same, TextUtils.isEmpty(payload) ? gatewayPayload : payload, false);
                    return;
                }
                // Written before the store screen opens, so a purchase left undelivered can still
                // be found under the same key later. A later start of the same product by the same
                // user overwrites it.
                payloads.writeString(payloadKey(paymentItemId), gatewayPayload);
                listener.onGPCPurchaseStartingFinished(GPCException.noneException(), item, null);
                paymentClient.purchaseFlow(paymentItemId, params.getOfferToken(), productType, gatewayPayload, params,
                        new PaymentClientPurchasedListener() {
                            @Override
                            public void onPurchased(GPCException exception, List<GPCPaymentClientPurchase> purchases) {
                                // Released as soon as the store answers and before the gateway
                                // delivers. A new purchase may therefore start while this one is
                                // still being delivered.
                                purchasing.set(false);
                                onStorePurchased(exception, purchases, gatewayPayload);
                            }
                        });
            }
        });
    }

    private void onStorePurchased(GPCException exception, List<GPCPaymentClientPurchase> purchases, String gatewayPayload) {
        if (exception.isOccurred()) {
            // Only the code "-3" is reported as IAB_CANCELED. Every other store error is reported
            // as IAB_PURCHASE, with no purchase attached.
            GPCPayment.GPCPurchaseFailureType type = "-3".equals(exception.getCode())
                    ? GPCPayment.GPCPurchaseFailureType.IAB_CANCELED : GPCPayment.GPCPurchaseFailureType.IAB_PURCHASE;
            listener.onGPCPurchaseFailed(exception, type, null);
            return;
        }
        for (GPCPaymentClientPurchase purchase : purchases) {
            // Pending purchases are skipped and their stored payload is kept. Once the payment
            // completes, the scheduler finds the purchase and delivers it with that payload.
            if (purchase.isPending()) {
                LogUtils.i(TAG, "purchase of " + purchase.getSku() + " pending: it is delivered once paid.");
                continue;
            }
            listener.onGPCPurchaseSuccessFromPlatfrom(purchase);
            deliver(purchase, gatewayPayload, false);
        }
    }

    /**
     * Hands the purchase to the gateway; once it is delivered, the store consumes the item or acknowledges the
     * subscription. A purchase is delivered once per engine at a time.
     */
    private void deliver(final GPCPaymentClientPurchase purchase, final String payload, final boolean redelivery) {
        // The add fails when the token is already in handled. So a scheduler pass and a direct
        // delivery of the same purchase cannot both submit it while one of them is in flight.
        if (!handled.add(purchase.getToken())) {
            LogUtils.d(TAG, "purchase delivered already:" + purchase.getSku());
            return;
        }
        // Subscriptions go to the subscription service as raw receipt, signature and order id. Any
        // other purchase goes to the purchase service as a whole.
        if (SUBS.equals(purchase.getItemType())) {
            subscriptionService.notifySubscription(paymentType, userId, gameId, purchase.getOriginalJson(), purchase.getSignature(),
                    purchase.getOrderId(), payload, new GPCSubscriptionNotifiedListener() {
                        @Override
                        public void onResult(GPCException exception, GPCNotifySubscriptionResult result, GPCRequestRetryProfile retryProfile) {
                            // On success, only the user id of the notify result is kept. On
                            // failure, result is not read and null is passed on.
                            onSubmitted(purchase, payload, exception,
                                    exception.isNone() ? new GPCPaymentGatewayResult(result.userId) : null, redelivery);
                        }
                    });
        } else {
            purchaseService.submit(paymentType, userId, gameId, purchase, payload, new PurchaseSubmittalListener() {
                @Override
                public void onPurchaseSubmittalFinished(GPCException exception, GPCPaymentGatewayResult result) {
                    onSubmitted(purchase, payload, exception, result, redelivery);
                }
            });
        }
    }

    private void onSubmitted(final GPCPaymentClientPurchase purchase, String payload, GPCException exception,
                             final GPCPaymentGatewayResult result, final boolean redelivery) {
        if (exception.isOccurred()) {
            // Removing the token lets a later scheduler pass retry the delivery. The stored
            // payload is kept for that retry.
            handled.remove(purchase.getToken());
            if (redelivery) {
                notifyRedelivered(exception, purchase, null);
            } else {
                listener.onGPCPurchaseFailed(exception, GPCPayment.GPCPurchaseFailureType.GPC_GATEWAY, purchase);
            }
            return;
        }
        // The stored payload is cleared only if it is the one just delivered, so a newer payload
        // written under the same key meanwhile survives. Example: payload A is being delivered
        // when the user starts B for the same product; the key now holds B, A differs from it, and
        // B stays.
        if (payload != null && payload.equals(payloads.readString(payloadKey(purchase.getSku())))) {
            payloads.writeString(payloadKey(purchase.getSku()), "");
        }
        // INAPP purchases are consumed; every other type is acknowledged. Both paths end in
        // completed with the store's success flag.
        if (INAPP.equals(purchase.getItemType())) {
            consumer.consumePurchase(purchase, payload, new GPCPurchaseConsumer.GPCConsumePurchaseListener() {
                @Override
                public void onConsumeFinished(GPCPaymentClientPurchase consumed, boolean isSuccessful) {
                    completed(purchase, result, redelivery, isSuccessful);
                }
            });
        } else {
            acknowledgement.acknowledgePurchase(purchase, payload, new GPCPurchaseAcknowledgement.GPCAcknowledgePurchaseListener() {
                @Override
                public void onAcknowledgeFinished(boolean isSuccessful) {
                    completed(purchase, result, redelivery, isSuccessful);
                }
            });
        }
    }

    /**
     * The gateway delivered the purchase: that is what the game is told. A purchase the store did not consume
     * stays owned; the scheduler finds it again and the gateway, which delivers a purchase once, lets it be
     * consumed then.
     */
    private void completed(GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result, boolean redelivery, boolean storeDone) {
        // The game is told of success either way. Only the token is dropped from handled, so the
        // still-owned purchase is picked up again by a later scheduler pass.
        if (!storeDone) {
            LogUtils.w(TAG, "delivered, but the store did not finish the purchase:" + purchase.getSku());
            handled.remove(purchase.getToken());
        }
        if (redelivery) {
            notifyRedelivered(GPCException.noneException(), purchase, result);
        } else {
            listener.onGPCPurchaseFinished(GPCException.noneException(), purchase, result);
        }
    }

    private void notifyRedelivered(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result) {
        // With no redelivery listener set, redelivery outcomes, failures included, reach no one.
        if (redeliveryListener != null) {
            redeliveryListener.onGPCPurchaseRedelivered(exception, purchase, result);
        }
    }

    private static GPCPaymentClientPurchase findPurchase(List<GPCPaymentClientPurchase> purchases, String productId) {
        // Returns the first purchase whose sku matches. A null list or a null product id yields
        // null.
        if (purchases != null && productId != null) {
            for (GPCPaymentClientPurchase purchase : purchases) {
                if (productId.equals(purchase.getSku())) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** The key of the user's payload of the product in PAYLOADS. */
    private String payloadKey(String productId) {
        // Example: user "u1" and product "gem_100" give the key "u1/gem_100".
        return userId + "/" + productId;
    }
}
