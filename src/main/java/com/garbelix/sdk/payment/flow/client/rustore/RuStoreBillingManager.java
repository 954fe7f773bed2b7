/*
 * Wraps a RuStore billing client behind the listener callbacks the payment flow expects: setup,
 * product and purchase queries, the purchase flow and purchase confirmation. Construction creates
 * the client and checks purchase availability, which sets serviceConnected. The request methods
 * pass their work to executeServiceRequest, which runs it at once when connected; otherwise it
 * rebuilds the client first and runs the work after setup whichever way setup ends. Query steps
 * live in package runnables and listeners that reach this object through the static accessors.
 * Purchase results are normalized in onPurchasesUpdated before reaching updatesListener.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;
import com.garbelix.sdk.service.network.NetworkExcutor;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.product.ProductType;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseAvailabilityResult;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLogger;
import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLoggerFactory;
import ru.rustore.sdk.billingclient.utils.pub.RuStoreBillingClientExtKt;
import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.core.util.RuStoreUtils;

public class RuStoreBillingManager {
    public static final String TAG = "RuStoreBillingManager";

    /**
     * Result codes reported to listeners for failures detected in this package. onPurchasesUpdated
     * additionally uses 0 for success and -3 for a cancelled payment.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = 959999;
    public static final int QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API = 959998;
    public static final int QUERY_PRODUCTS_FAIL_FOR_INVOKE_EXCEPTION = 959997;
    public static final int QUERY_PURCHASES_FAIL_FOR_PLATFORM_API = 959994;
    public static final int QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION = 959995;
    public static final int QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION = 959996;
    public static final int CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION = 959993;
    public static final int CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API = 959992;
    public static final int PURCHASE_FAIL_FOR_PLATFORM_API = 959991;
    public static final int PURCHASE_FAIL_FOR_GET_AUTHORIZATION_STATUS = 959990;
    public static final int PURCHASE_FAIL_FOR_PURCHASE_PRODUCT = 959989;
    public static final int CONSUME_PURCHASE_FAIL_FOR_EXCEPTION = 9599888;
    public static final int PURCHASE_FAIL_FOR_UNAUTH = 9599889;
    /**
     * Passed as the last argument to RuStoreBillingClientFactory.create on every client build.
     */
    public final boolean loggingEnabled = true;
    /**
     * Replaced by each initClient call, including every reconnect from executeServiceRequest, and
     * set to null by destroy().
     */
    public RuStoreBillingClient billingClient;
    public final Activity activity;
    public final BillingUpdatesListener updatesListener;
    public int errorCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Kept together with deeplinkScheme so that startServiceConnection can rebuild the client with
     * the same settings.
     */
    public String consoleApplicationId;

    public String deeplinkScheme;

    /**
     * Did the RuStoreBilling client service finish to initialize and connect.
     */
    public boolean serviceConnected;
    /**
     * Tokens whose confirmation is in flight from the two-argument consumeAsync. The set stays
     * null until that method's first call.
     */
    public Set<String> consumingTokens;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        /**
         * Called from initClient when the availability check reports Available, or any result that
         * is neither Available nor Unavailable.
         */
        void onBillingClientSetupFinished();

        /**
         * When called from the two-argument consumeAsync, result is 0 after a confirmed purchase.
         * Otherwise it is CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API or
         * CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION.
         */
        void onConsumeFinished(String token, int result);

        /**
         * When called from onPurchasesUpdated, responseCode 0 comes with the looked-up purchases
         * and -3 means cancelled. Any other value is an error code, with purchases null.
         */
        void onPurchasesUpdated(int responseCode, String message, List<GPCPaymentClientPurchase> purchases);

        /**
         * Called when the check reports Unavailable, when its task fails, or when building the
         * client throws.
         */
        void onBillingClientSetupFail();

    }

    /**
     * Setup starts immediately, and its outcome arrives later on updatesListener. The
     * loggerFactory initializer has already run at this point, because field initializers execute
     * before the constructor body.
     */
    public RuStoreBillingManager(Activity activity, String consoleApplicationId, String deeplinkScheme, BillingUpdatesListener updatesListener) {
        LogUtils.d(TAG, "Creating Billing client.");
        this.activity = activity;
        this.consoleApplicationId = consoleApplicationId;
        this.deeplinkScheme = deeplinkScheme;
        this.updatesListener = updatesListener;
        initRuStoreBilling();
    }

    public Context getContext() {
        return activity;
    }

    public void initRuStoreBilling() {
        initClient(activity, consoleApplicationId, deeplinkScheme, updatesListener);
    }

    /**
     * The new client is built from the application context and stored before the availability
     * check starts, so it is in place when the callbacks run. Each outcome of the check sets
     * serviceConnected before calling the listener, so the listener can issue requests right away.
     */
    public final void initClient(final Activity activity, final String consoleApplicationId, final String deeplinkScheme, final BillingUpdatesListener listener) {
        try {
            ExternalPaymentLoggerFactory externalPaymentLoggerFactory = loggerFactory;
            final RuStoreBillingClient client = RuStoreBillingClientFactory.INSTANCE.create(activity.getApplicationContext(), consoleApplicationId, deeplinkScheme, null, externalPaymentLoggerFactory, loggingEnabled);
            billingClient = client;
            LogUtils.d(TAG, "Starting setup.");
            RuStoreBillingClientExtKt.checkPurchasesAvailability(RuStoreBillingClient.Companion).addOnSuccessListener(new OnSuccessListener<PurchaseAvailabilityResult>() {
                @Override
                public void onSuccess(PurchaseAvailabilityResult result) {
                    if (result instanceof PurchaseAvailabilityResult.Available) {
                        LogUtils.d(TAG, "featureAvailabilityResult instanceof FeatureAvailabilityResult.Available");
                        serviceConnected = true;
                        // Billing client is ready
                        listener.onBillingClientSetupFinished();
                    } else if (result instanceof PurchaseAvailabilityResult.Unavailable) {
                        LogUtils.d(TAG, "featureAvailabilityResult !instanceof FeatureAvailabilityResult.Available");
                        ((PurchaseAvailabilityResult.Unavailable) result).getCause();
                        serviceConnected = false;
                        listener.onBillingClientSetupFail();
                    } else {
                        LogUtils.d(TAG, "featureAvailabilityResult instanceof FeatureAvailabilityResult.Unknown");
                        // Unknown availability is treated as ready
                        serviceConnected = true;
                        listener.onBillingClientSetupFinished();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                    serviceConnected = false;
                    listener.onBillingClientSetupFail();
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            serviceConnected = false;
            listener.onBillingClientSetupFail();
        }
    }

    /**
     * Clean resources.
     */
    public void destroy() {
        LogUtils.d(TAG, "Destroying the manager.");
        // Only the client reference is dropped; serviceConnected keeps its current value.
        if (billingClient != null) {
            billingClient = null;
        }
    }

    public void querySkuDetailsAsync(List<String> productIds, QueryProductsListener listener) {
        executeServiceRequest(new QuerySkuDetailsRunnable(this, listener, productIds));
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases(QueryPurchasesListener listener) {
        final Runnable queryToExecute = new QueryPurchasesRunnable(this, listener);

        // The outer runnable tests serviceConnected again because executeServiceRequest also runs
        // it after a failed reconnect. The query itself runs on NetworkExcutor's instance, and an
        // exception from handing it over is reported as
        // QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    if (serviceConnected) {
                        NetworkExcutor.instance().execute(queryToExecute);
                    } else {
                        listener.onQueryPurchasesFinished(BILLING_MANAGER_NOT_INITIALIZED, "!mIsServiceConnected", null);
                    }
                } catch (Exception e) {
                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Uses the same connection guard and hand-off as queryPurchases, for a single purchase id.
     * onPurchasesUpdated relies on it to turn a successful payment into purchase data.
     */
    public void getPurchaseInfoById(String purchaseId, QueryPurchasesListener listener) {
        final Runnable queryToExecute = new PurchaseInfoRunnable(this, purchaseId, listener);

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    if (serviceConnected) {
                        NetworkExcutor.instance().execute(queryToExecute);
                    } else {
                        listener.onQueryPurchasesFinished(BILLING_MANAGER_NOT_INITIALIZED, "!mIsServiceConnected", null);
                    }
                } catch (Exception e) {
                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Re-runs initClient with an adapter that maps setup success and failure to the given
     * runnables, either of which may be null. The other two callbacks stay empty because
     * initClient calls only the setup ones.
     */
    public void startServiceConnection(final Runnable onSuccess, final Runnable onFailure) {
        initClient(activity, consoleApplicationId, deeplinkScheme, new BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onConsumeFinished(String token, int result) {

            }

            @Override
            public void onPurchasesUpdated(int responseCode, String message, List<GPCPaymentClientPurchase> purchases) {

            }

            @Override
            public void onBillingClientSetupFail() {
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        });
    }


    /**
     * Keeps purchases in state PAID or CONFIRMED, in their original order. The list must be
     * non-null; an empty list gives an empty result.
     */
    public final List<Purchase> filterPaidPurchases(List<Purchase> purchases) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase item : purchases) {
            if (item.getPurchaseState() == PurchaseState.PAID || item.getPurchaseState() == PurchaseState.CONFIRMED) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Convert RuStore products to GPC sku details
     */
    public final List<GPCPaymentClientSkuDetails> toSkuDetails(List<Product> products) {
        List<GPCPaymentClientSkuDetails> result = new ArrayList<>();
        for (Product item : products) {
            try {
                GPCPaymentClientSkuDetails skuDetails = new GPCPaymentClientSkuDetails();
                skuDetails.setSku(item.getProductId());
                // CONSUMABLE maps to "inapp", and every other product type, including null, maps
                // to "subs". A product whose conversion throws, for example because its price is
                // null, is logged and left out while the rest are still converted.
                skuDetails.setType(item.getProductType() == ProductType.CONSUMABLE ? "inapp" : "subs");
                skuDetails.setItemType(item.getProductType() == ProductType.CONSUMABLE ? "inapp" : "subs");
                skuDetails.setTitle(item.getTitle());
                skuDetails.setDescription(item.getDescription());
                skuDetails.setJson("");
                skuDetails.setPrice(item.getPriceLabel());
                // Multiplies the price, in minor units, by 10000 in long arithmetic. For example, a
                // price of 15000 (150.00) gives 150,000,000 micros.
                skuDetails.setPriceAmountMicros(item.getPrice().longValue() * 10000L);
                skuDetails.setPriceCurrencyCode(item.getCurrency());
                // The original-price fields copy the current label and micros, because no separate
                // original price is read from the product.
                skuDetails.setOriginalPrice(skuDetails.getPrice());
                skuDetails.setOriginalPriceAmountMicros(skuDetails.getPriceAmountMicros());
                result.add(skuDetails);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "Convert SkuDetails", e);
            }
        }
        return result;
    }

    /**
     * A null list gives an empty result. Each purchase is wrapped with the same type, and one that
     * fails to convert is logged and left out.
     */
    public final List<GPCPaymentClientPurchase> toGpcPurchases(String type, List<Purchase> purchases) {
        List<GPCPaymentClientPurchase> result = new ArrayList<>();
        if (purchases != null) {
            for (Purchase item : purchases) {
                try {
                    result.add(new GPCPaymentClientPurchase(type, item));
                } catch (Exception e) {
                    LogUtils.e(TAG, "Convert Purchases", e);
                }
            }
        }
        return result;
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final String sku, final String addDetailsStr, final String accountId, final String orderNumber) {
        // Runs through executeServiceRequest, so while disconnected the purchase starts only after
        // the reconnect attempt, whether that attempt succeeded or not.
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<String>();
                skuList.add(sku);
                startPurchase(sku, accountId, addDetailsStr, orderNumber);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }


    public final void startPurchase(final String productId, final String signature, final String productType, final String orderNumber) {
        LogUtils.d(TAG, "orderNumber:" + orderNumber);
        // Checks the user's authorization first. The outcome of each task in this chain, success
        // or failure, ends up in onPurchasesUpdated and from there on updatesListener.
        billingClient.getUserInfo().getAuthorizationStatus().addOnSuccessListener(userAuthorizationStatus -> {
            if (userAuthorizationStatus != null && userAuthorizationStatus.getAuthorized()) {
                // Buys a quantity of 1, passing orderNumber and signature straight through to
                // purchaseProduct.
                billingClient.getPurchases().purchaseProduct(
                        productId,
                        orderNumber,
                        1,
                        signature
                ).addOnSuccessListener(new OnSuccessListener<PaymentResult>() {
                    @Override
                    public void onSuccess(PaymentResult paymentResult) {
                        onPurchasesUpdated(paymentResult);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        throwable.printStackTrace();
                        // The Throwable is only printed. A Failure result built with
                        // PURCHASE_FAIL_FOR_PURCHASE_PRODUCT then takes the same route through
                        // onPurchasesUpdated as a result from the platform.
                        onPurchasesUpdated(new PaymentResult.Failure(null, null, null, null, null, false, PURCHASE_FAIL_FOR_PURCHASE_PRODUCT));
                    }
                });
            } else {
                // For a null or unauthorized status, the failure is reported first and then the
                // RuStore authorization screen is opened from the activity. The purchase is not
                // retried afterwards.
                onPurchasesUpdated(new PaymentResult.Failure(null, null, null, null, null, false, PURCHASE_FAIL_FOR_UNAUTH));
                RuStoreUtils.INSTANCE.openRuStoreAuthorization(getActivity(RuStoreBillingManager.this));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
                onPurchasesUpdated(new PaymentResult.Failure(null, null, null, null, null, false, PURCHASE_FAIL_FOR_GET_AUTHORIZATION_STATUS));
            }
        });

    }


    /**
     * Maps a payment result onto updatesListener.onPurchasesUpdated. Cancelled becomes -3 with no
     * purchases. A Failure carrying an error code forwards that code and its toString(). A Failure
     * without a code, or a null result, becomes PURCHASE_FAIL_FOR_PLATFORM_API with an empty
     * message.
     */
    public void onPurchasesUpdated(PaymentResult paymentResult) {
        LogUtils.i(TAG, "onPurchasesUpdated:" + paymentResult);
        if (paymentResult instanceof PaymentResult.Success) {
            LogUtils.d(TAG, "Purchase successful try to post to gpc");
            // Success triggers a lookup of the purchase by id. A lookup result of 0 forwards the
            // purchases with code 0 and an empty message; any other result forwards its code and
            // message with no purchases.
            getPurchaseInfoById(((PaymentResult.Success) paymentResult).getPurchaseId(), new QueryPurchasesListener() {
                @Override
                public void onQueryPurchasesFinished(int errorCode, String errorMessage, List<GPCPaymentClientPurchase> purchases) {
                    if (errorCode == 0) {
                        updatesListener.onPurchasesUpdated(0, "", purchases);
                    } else {
                        updatesListener.onPurchasesUpdated(errorCode, errorMessage, null);
                    }
                }
            });
            // Returns before the lookup finishes; updatesListener is called later, from the
            // lookup's callback.
            return;
        }
        if (paymentResult instanceof PaymentResult.Cancelled) {
            updatesListener.onPurchasesUpdated(-3, "", null);
            return;
        }
        PaymentResult.Failure failure = (PaymentResult.Failure) paymentResult;
        if (failure != null && failure.getErrorCode() != null) {
            updatesListener.onPurchasesUpdated(failure.getErrorCode(), failure.toString(), null);
            return;
        }
        updatesListener.onPurchasesUpdated(PURCHASE_FAIL_FOR_PLATFORM_API, "", null);

    }

    // Static accessors used by the request runnables and listeners.

    public static boolean isServiceConnected(RuStoreBillingManager manager) {
        return manager.serviceConnected;
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setServiceConnected(RuStoreBillingManager manager, boolean connected) {
        manager.serviceConnected = connected;
        return connected;
    }

    public static BillingUpdatesListener getUpdatesListener(RuStoreBillingManager manager) {
        return manager.updatesListener;
    }

    public static RuStoreBillingClient getBillingClient(RuStoreBillingManager manager) {
        return manager.billingClient;
    }

    public static Activity getActivity(RuStoreBillingManager manager) {
        return manager.activity;
    }

    public static List accessFilterPaidPurchases(RuStoreBillingManager manager, List purchases) {
        return manager.filterPaidPurchases(purchases);
    }

    public static List accessToSkuDetails(RuStoreBillingManager manager, List products) {
        return manager.toSkuDetails(products);
    }

    public static List accessToGpcPurchases(RuStoreBillingManager manager, String type, List purchases) {
        return manager.toGpcPurchases(type, purchases);
    }

    public static void accessStartPurchase(RuStoreBillingManager manager, String productId, String signature, String productType, String orderNumber) {
        manager.startPurchase(productId, signature, productType, orderNumber);
    }

    /**
     * Lets the billing client see the incoming intent. When no client exists, for example after
     * destroy(), the intent is ignored.
     */
    public void onNewIntent(Intent intent) {
        LogUtils.d(TAG, "onNewIntent：" + intent);
        if (billingClient != null) {
            billingClient.onNewIntent(intent);
        }
    }

    /**
     * Confirms at most one request per token at a time. The token is recorded before the request
     * and removed on success, on failure, or on an exception while starting it. A repeated call
     * while one is pending returns with no callback: two calls with the same token before the
     * first completes yield one onConsumeFinished.
     */
    public void consumeAsync(final String token, final String other) {
        // If we've already scheduled to consume this token - no action is needed
        if (consumingTokens == null) {
            consumingTokens = new HashSet<>();
        } else if (consumingTokens.contains(token)) {
            LogUtils.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumingTokens.add(token);
        LogUtils.i(TAG, "consumeAsync:" + token);
        // Generating Consume Response listener
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    // other is passed as the second argument to confirmPurchase. Success reports 0
                    // to onConsumeFinished, and a failed task reports
                    // CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API.
                    billingClient.getPurchases().confirmPurchase(token, other).addOnSuccessListener(new OnSuccessListener<Unit>() {
                        @Override
                        public void onSuccess(Unit unit) {
                            consumingTokens.remove(token);
                            // Notify the listener about consume state
                            updatesListener.onConsumeFinished(token, 0);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            throwable.printStackTrace();
                            consumingTokens.remove(token);
                            updatesListener.onConsumeFinished(token, CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API);
                        }
                    });
                } catch (Exception e1) {
                    LogUtils.e(TAG, "consumeAsync!!", e1);
                    consumingTokens.remove(token);
                    updatesListener.onConsumeFinished(token, CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION);
                }
            }

        });
    }

    /**
     * Unlike the two-argument form, there is no duplicate check and consumingTokens is not
     * touched. The result goes only to the given listener, via ConsumePurchaseRunnable.
     */
    public void consumeAsync(final String purchaseId, final String other, final ConsumePurchaseListener listener) {

        LogUtils.i(TAG, "consumeAsync other:" + purchaseId);
        // Generating Consume Response listener
        executeServiceRequest(new ConsumePurchaseRunnable(this, purchaseId, other, listener));
    }

    /**
     * Returns null until the first call to the two-argument consumeAsync.
     */
    public static Set getConsumingTokens(RuStoreBillingManager manager) {
        return manager.consumingTokens;
    }

    /**
     * Adapts the RuStore SDK logger interface to LogUtils. Each level invokes function0 to build
     * the message and logs it under tag at the matching level.
     */
    public static class PaymentLogger implements ExternalPaymentLogger {
        public final String tag;

        public PaymentLogger(String tag) {
            this.tag = tag;
        }

        @Override
        public void d(Throwable throwable, Function0<String> function0) {
            LogUtils.d(tag, function0.invoke());
        }

        @Override
        public void e(Throwable throwable, Function0<String> function0) {
            LogUtils.e(tag, function0.invoke());
        }

        @Override
        public void i(Throwable throwable, Function0<String> function0) {
            LogUtils.i(tag, function0.invoke());
        }

        @Override
        public void v(Throwable throwable, Function0<String> function0) {
            LogUtils.v(tag, function0.invoke());
        }

        @Override
        public void w(Throwable throwable, Function0<String> function0) {
            LogUtils.w(tag, function0.invoke());
        }
    }

    public static class PaymentLoggerFactory implements ExternalPaymentLoggerFactory {
        @Override
        public ExternalPaymentLogger create(String tag) {
            return new PaymentLogger("RuStoreBillingLog");
        }
    }

    /**
     * Although declared after the methods, this initializer runs before the constructor body, so
     * the initClient call made from the constructor already sees a non-null factory.
     */
    public final ExternalPaymentLoggerFactory loggerFactory = new PaymentLoggerFactory();

    /**
     * Execute the specified request right away when connected; otherwise connect first and run it
     * whether the connection succeeded or failed
     */
    public final void executeServiceRequest(Runnable runnable) {
        if (serviceConnected) {
            LogUtils.d(TAG, "executeServiceRequest mIsServiceConnected!");
            runnable.run();
        } else {
            LogUtils.d(TAG, "executeServiceRequest !mIsServiceConnected");
            // The same runnable is passed as both the success and the failure callback, so it runs
            // after setup either way and must check serviceConnected itself if it needs a
            // connection. Each call made while disconnected also builds a new client.
            startServiceConnection(runnable, runnable);
        }
    }

    public interface QueryProductsListener {
        void onQueryProductsFinished(int result, String errorMessage, List<GPCPaymentClientSkuDetails> skuDetails);
    }

    /**
     * onPurchasesUpdated treats a result of 0 as success.
     */
    public interface QueryPurchasesListener {
        void onQueryPurchasesFinished(int result, String errorMessage, List<GPCPaymentClientPurchase> purchases);
    }

    public interface ConsumePurchaseListener {
        void onConsumePurchaseFinished(int result, String purchaseId);
    }

}
