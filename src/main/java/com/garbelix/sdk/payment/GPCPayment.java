/*
 * Wraps a GPCNewPayment flow behind a game-facing API, adding logging, default arguments and a
 * listener adapter. The constructor picks an items cache from the dynamic payment module, falling
 * back to a local one, and shares that cache with both the purchase flow and any items loading
 * manager. initialize stores the init params and wraps the game listener so errors thrown by game
 * code are logged instead of reaching the flow. loadItems needs a non-empty user id and builds one
 * loading manager per user, taking the init params, channel, roles and price flag at that moment.
 * For that reason initialize and the setters should be called before the first loadItems for a
 * user.
 */
package com.garbelix.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseLimitation;
import com.garbelix.sdk.payment.bean.GPCSubscriptionPayload;
import com.garbelix.sdk.payment.flow.GPCNewPayment;
import com.garbelix.sdk.payment.flow.composing.GPCPaymentItemsLoadingManager;
import com.garbelix.sdk.payment.flow.listener.IGPCLoadItemsListener;
import com.garbelix.sdk.payment.flow.listener.IGPCPurchaseStateListener;
import com.garbelix.sdk.payment.listener.GPCPurchaseRedeliveryListener;
import com.garbelix.sdk.payment.utils.PaymentConfiguration;
import com.garbelix.sdk.utils.modules.DynamicModule;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.PaymentModule;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class GPCPayment implements IGPCPayment {
    public static final String TAG = "GPCPayment";
    public GPCSDKConstant.PaymentType paymentType;
    public Activity activity;
    /**
     * Stays null until initialize runs; it is read only when a loading manager is created.
     */
    public GPCPaymentInitParams initParams;
    public PaymentItemsCache itemsCache;
    public GPCNewPayment newPayment;
    public GPCPaymentItemsLoadingManager paymentItemsLoadingManager;
    /**
     * Starts empty while loadItems only proceeds with a non-empty id, so the first successful call
     * always builds a manager.
     */
    public String lastUserId = "";
    /**
     * Read only at manager creation, so changing it does not affect a manager already built for
     * the current user.
     */
    public boolean thirdPlatformPriceEnabled = true;

    /**
     * Delegates with Google Play as the payment type.
     */
    public GPCPayment(Activity activity, String gameId, String userId) {
        this(activity, GPCSDKConstant.PaymentType.GOOGLE_PLAY, gameId, userId);
    }

    /**
     * Game id and user id are read from the shared configuration and current session once, here;
     * later session changes need setUserID.
     */
    public GPCPayment(Activity activity) {
        this(activity, GPCSDKConstant.PaymentType.GOOGLE_PLAY, GPCConfigurationManager.sharedInstance().configuration().getGameId(), GPCSessionManager.sharedInstance().currentSession().getUserId());
    }

    public GPCPayment(Activity activity, GPCSDKConstant.PaymentType paymentType) {
        this(activity, paymentType, GPCConfigurationManager.sharedInstance().configuration().getGameId(), GPCSessionManager.sharedInstance().currentSession().getUserId());
    }

    public GPCPayment(Activity activity, GPCSDKConstant.PaymentType paymentType, String gameId, String userId) {
        this.activity = activity;
        this.paymentType = paymentType;
        LogUtils.i("GPCPayment", "paymentType:" + paymentType);
        LogUtils.i("GPCPayment", "gameId:" + gameId);
        LogUtils.i("GPCPayment", "userId:" + userId);
        // Lookup goes from the dynamic module to its payment module and then to the cache for this
        // payment type; a null at any step leaves itemsCache null for the fallback below.
        DynamicModule dynamicModule = ModulesManager.module(DynamicModule.class);
        if (dynamicModule != null) {
            PaymentModule paymentModule = dynamicModule.module(PaymentModule.class);
            if (paymentModule != null) {
                this.itemsCache = paymentModule.getPaymentItemsCacheManager(paymentType);
            }
        }

        if (this.itemsCache == null) {
            LogUtils.w("GPCPayment", "paymentModule is null.");
            this.itemsCache = new PaymentItemsCache();
        }

        // The same cache object goes to the flow here and to every loading manager from
        // createItemsLoadingManager, so both see the same items.
        this.newPayment = new GPCNewPayment(activity, paymentType, gameId, userId, this.itemsCache);
        PaymentConfiguration.init();
    }

    /**
     * Captures the current initParams, paymentType and thirdPlatformPriceEnabled, so later changes
     * to them do not reach this manager.
     */
    public GPCPaymentItemsLoadingManager createItemsLoadingManager(int pageSize, String IGXId, String channelName, List<String> joinGameRoles) {
        return new GPCPaymentItemsLoadingManager(pageSize, this.activity, this.initParams, this.paymentType, IGXId, channelName, this.thirdPlatformPriceEnabled, joinGameRoles, this.itemsCache);
    }

    /**
     * Fields are not cleared, so a later loadItems for the same user reuses the destroyed manager,
     * while one for a different user destroys it again and builds a new one.
     */
    public void destroy() {
        LogUtils.i("GPCPayment", "destroy");
        if (this.newPayment != null) {
            this.newPayment.destroy();
        }

        if (this.paymentItemsLoadingManager != null) {
            this.paymentItemsLoadingManager.destroy();
        }

    }

    public void fraudPay(String paymentItemId, String userId, GPCPaymentPayload payload) {
        LogUtils.i("GPCPayment", "fraudPay :" + paymentItemId + ", " + userId);
        this.newPayment.fraudPay(paymentItemId, userId, payload);
    }

    public Activity getActivity() {
        return this.activity;
    }

    public String getGameId() {
        return this.newPayment.getGameId();
    }

    public GPCSDKConstant.PaymentType getPaymentType() {
        return this.newPayment.getPaymentType();
    }

    public int getPurchaseLimit() {
        // Before any manager exists it returns the no-limitation value rather than asking a
        // manager.
        return this.paymentItemsLoadingManager == null ? GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone.getValue() : this.paymentItemsLoadingManager.getPurchaseLimit();
    }

    /**
     * Comes from the flow, so setUserID directly changes the id loadItems checks and compares.
     */
    public String getUserID() {
        return this.newPayment.getUserId();
    }

    public void initialize(GPCPurchaseListener listener) {
        // Uses default init params.
        this.initialize(new GPCPaymentInitParams(), listener);
    }

    public boolean isAvailable() {
        return this.newPayment.isAvailable();
    }

    public boolean loadItems(GPCPaymentItemsListener listener) {
        // Passes an empty roles list, whereas loadItems(channelName, listener) passes null roles.
        return this.loadItems(new ArrayList(), listener);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.i("GPCPayment", "onActivityResult :" + requestCode + ", " + resultCode);
        return this.newPayment.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        LogUtils.i("GPCPayment", "onNewIntent");
        if (this.newPayment != null) {
            this.newPayment.onNewIntent(intent);
        } else {
            LogUtils.w("GPCPayment", "Payment is null, please initialize first.");
        }

    }

    /**
     * payload is logged through toString before delegation, so it must not be null.
     */
    public void pay(String paymentItemId, GPCPaymentPayload payload) {
        LogUtils.i("GPCPayment", "pay :" + paymentItemId + ", " + payload.toString());
        this.newPayment.pay(paymentItemId, payload);
    }

    public void setGameId(String gameId) {
        this.newPayment.setGameId(gameId);
    }

    public void setGameItemDefaultPriceTagText(String priceTagName) {
        LogUtils.i("GPCPayment", "setGameItemDefaultPriceTagText:" + priceTagName);
        PaymentConfiguration.getInstance().setDefaultPriceTagText(priceTagName);
    }

    public void setGameSupportMultipleRoles(boolean supportMultipleRoles) {
        this.newPayment.setGameSupportMultipleRoles(supportMultipleRoles);
    }

    /**
     * Takes effect only when the next loading manager is created, that is, after the user changes.
     */
    public void setGetThirdPlatormPrice(boolean enabled) {
        this.thirdPlatformPriceEnabled = enabled;
    }

    public void setRedeliveryListener(GPCPurchaseRedeliveryListener listener) {
        LogUtils.i("GPCPayment", "setRedeliveryListener:" + listener);
        this.newPayment.setRedeliveryListener(listener);
    }

    @Override
    public void setUserID(String userID) {
        this.newPayment.setUserId(userID);
    }

    public void subscribeTo(String paymentItemId, GPCPaymentPayload payload) {
        LogUtils.i("GPCPayment", "subscribeTo :" + paymentItemId + ", " + payload.toString());
        this.newPayment.subscribeTo(paymentItemId, payload);
    }

    public void subscribeToDeprecated(String paymentItemId, GPCPaymentPayload payload) {
        LogUtils.i("GPCPayment", "subscribeToDeprecated :" + paymentItemId + ", " + payload.toString());
        this.newPayment.subscribeToDeprecated(paymentItemId, payload);
    }

    /**
     * A null params argument becomes default params, so initParams is never null after this call.
     */
    public void initialize(GPCPaymentInitParams params, final GPCPurchaseListener listener) {
        LogUtils.i("GPCPayment", "initialize");
        if (params == null) {
            params = new GPCPaymentInitParams();
        }

        this.initParams = params;
        LogUtils.d("GPCPayment", "paymentInitParams:" + params.toString());
        // Every forwarding callback below logs first and then calls the game listener inside
        // try/catch, so a throw in game code is logged and does not propagate into the purchase
        // flow.
        this.newPayment.initialize(params, new IGPCPurchaseStateListener() {
            public void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException exception, String paymentItemId) {
                LogUtils.i("GPCPayment", "PurchaseFailedDueToThePendingPurchaseOfTheSameItem");

                try {
                    listener.OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(exception, paymentItemId);
                } catch (Exception e) {
                    LogUtils.e("GPCPayment", "OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem, game side error!", e);
                }

            }

            public void onGPCPurchaseFailed(GPCException exception, GPCPurchaseFailureType type, GPCPaymentClientPurchase purchase) {
                // The exception is dereferenced for its code, so the flow must always pass a
                // non-null exception here, as it must for the finished, preparing and starting
                // callbacks.
                LogUtils.i("GPCPayment", "PurchaseFailed:" + exception.getCode());
                if (type != null) {
                    LogUtils.i("GPCPayment", "PurchaseFailureType:" + type.name());
                } else {
                    LogUtils.i("GPCPayment", "PurchaseFailureType is null.");
                }

                if (purchase != null) {
                    LogUtils.i("GPCPayment", "PaymentClientPurchase:" + purchase.toString());
                } else {
                    LogUtils.i("GPCPayment", "PaymentClientPurchase is null.");
                }

                try {
                    listener.onGPCPurchaseFailed(exception, type, purchase);
                } catch (Exception e) {
                    LogUtils.e("GPCPayment", "onGPCPurchaseFailed, game side error!", e);
                }

            }

            public void onGPCPurchaseFinished(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult gatewayResult) {
                LogUtils.i("GPCPayment", "PurchaseFinished:" + exception.getCode());
                if (purchase != null) {
                    LogUtils.i("GPCPayment", "PaymentClientPurchase:" + purchase.toString());
                } else {
                    LogUtils.i("GPCPayment", "PaymentClientPurchase is null.");
                }

                if (gatewayResult != null) {
                    LogUtils.i("GPCPayment", "PaymentGatewayResult:" + gatewayResult.getUserId());
                } else {
                    LogUtils.i("GPCPayment", "PaymentGatewayResult is null.");
                }

                try {
                    listener.onGPCPurchaseFinished(exception, purchase, gatewayResult);
                } catch (Exception e) {
                    LogUtils.e("GPCPayment", "onGPCPurchaseFinished, game side error!", e);
                }

            }

            public void onGPCPurchasePreparingFinished(GPCException exception) {
                LogUtils.i("GPCPayment", "PurchasePreparingFinished:" + exception.getCode());

                try {
                    listener.onGPCPurchasePreparingFinished(exception);
                } catch (Exception e) {
                    LogUtils.e("GPCPayment", "onGPCPurchasePreparingFinished, game side error!", e);
                }

            }

            public void onGPCPurchaseStartingFinished(GPCException exception, GPCGameItem gameItem, GPCSubscriptionPayload commonEmptyPayload) {
                LogUtils.i("GPCPayment", "PurchaseStartingFinished:" + exception.getCode());

                try {
                    listener.onGPCPurchaseStartingFinished(exception, gameItem, commonEmptyPayload);
                } catch (Exception e) {
                    LogUtils.e("GPCPayment", "onGPCPurchaseStartingFinished, game side error!", e);
                }

            }

            // Only logs: GPCPurchaseListener has no matching method, so the game is never told
            // about this event.
            public void onGPCPurchaseSuccessFromPlatfrom(GPCPaymentClientPurchase purchase) {
                LogUtils.i("GPCPayment", "PurchaseSuccessFromPlatfrom");
                if (purchase != null) {
                    LogUtils.i("GPCPayment", "PaymentClientPurchase:" + purchase.toString());
                } else {
                    LogUtils.i("GPCPayment", "PaymentClientPurchase is null.");
                }

            }

            public void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem gameItemSubscribed, GPCGameItem userOwnedGameItem, GPCSubscriptionPayload commonEmptyPayload) {
                LogUtils.i("GPCPayment", "SubscriptionShouldMakeRecurringPaymentsInstead");
                // The item itself is dereferenced; the else branch covers an item whose id is
                // null, not a null item.
                if (gameItemSubscribed.getId() != null) {
                    LogUtils.i("GPCPayment", "gameItem:" + gameItemSubscribed.getId() + "," + gameItemSubscribed.getTitle());
                } else {
                    LogUtils.i("GPCPayment", "gameItem is null.");
                }

                try {
                    listener.onGPCSubscriptionShouldMakeRecurringPaymentsInstead(gameItemSubscribed, userOwnedGameItem, commonEmptyPayload);
                } catch (Exception e) {
                    LogUtils.e("GPCPayment", "onGPCSubscriptionShouldMakeRecurringPaymentsInstead, game side error!", e);
                }

            }
        });
    }

    /**
     * Maps the payment type to a channel: SAMSUNG gives "samsung", HUAWEI gives "huawei", and any
     * other type, including Google Play, gives "android".
     */
    public boolean loadItems(List<String> joinGameRoles, GPCPaymentItemsListener listener) {
        LogUtils.i("GPCPayment", "loadItems:" + this.paymentType.getName());
        if (this.paymentType == GPCSDKConstant.PaymentType.SAMSUNG) {
            return this.loadItems("samsung", joinGameRoles, listener);
        } else {
            return this.paymentType == GPCSDKConstant.PaymentType.HUAWEI ? this.loadItems("huawei", joinGameRoles, listener) : this.loadItems("android", joinGameRoles, listener);
        }
    }

    public boolean loadItems(String channelName, GPCPaymentItemsListener listener) {
        return this.loadItems(channelName, null, listener);
    }

    /**
     * Channel and roles are used only when a new manager is built. For example, loading for user
     * u1 with "android" and then with "samsung" reuses the manager built for "android".
     */
    public boolean loadItems(String channelName, List<String> joinGameRoles, GPCPaymentItemsListener listener) {
        LogUtils.i("GPCPayment", "loadItems channelName:" + channelName);
        String IGXId = this.getUserID();
        if (TextUtils.isEmpty(IGXId)) {
            // The listener gets an error synchronously, and false tells the caller no load was
            // started.
            listener.onPaymentItemsLoadFinished(GPCExceptionUtils.instantiatedException("120105", "10"), null);
            LogUtils.e("GPCPayment", "IGXID is null, login yet?");
            return false;
        } else {
            LogUtils.d("GPCPayment", "prevIGXId:" + this.lastUserId);
            LogUtils.d("GPCPayment", "IGXID:" + IGXId);
            // A new loading manager is created only when the logged-in user changes
            if (!this.lastUserId.equals(IGXId)) {
                this.lastUserId = IGXId;
                if (this.paymentItemsLoadingManager != null) {
                    this.paymentItemsLoadingManager.destroy();
                }

                // The page size is read from the shared configuration each time a manager is
                // rebuilt, not once per instance.
                int pageSize = GPCConfigurationManager.sharedInstance().configuration().getIapItemsPageSize();
                LogUtils.d("GPCPayment", "IapItemsPageSize:" + pageSize);
                this.paymentItemsLoadingManager = this.createItemsLoadingManager(pageSize, IGXId, channelName, joinGameRoles);
            }

            // The result reports whether the manager accepted the load; items arrive later through
            // the listener.
            return this.paymentItemsLoadingManager.loadItems(listener);
        }
    }

    /**
     * Adds nothing to IGPCLoadItemsListener and serves as this class's public name for it.
     */
    public interface GPCPaymentItemsListener extends IGPCLoadItemsListener {
    }

    /**
     * Called through the adapter in initialize, which catches and logs anything these methods
     * throw.
     */
    public interface GPCPurchaseListener {
        void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException exception, String paymentItemId);

        void onGPCPurchaseFailed(GPCException exception, GPCPurchaseFailureType type, GPCPaymentClientPurchase purchase);

        void onGPCPurchaseFinished(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult gatewayResult);

        void onGPCPurchasePreparingFinished(GPCException exception);

        void onGPCPurchaseStartingFinished(GPCException exception, GPCGameItem gameItem, GPCSubscriptionPayload payload);

        void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem gameItemSubscribed, GPCGameItem userOwnedGameItem, GPCSubscriptionPayload payload);
    }

    public static enum GPCPurchaseFailureType {
        IAB_SETUP,
        IAB_PURCHASE,
        GPC_GATEWAY,
        IAB_CANCELED;

        private GPCPurchaseFailureType() {
        }

        /**
         * Builds a new array on each call with the four constants in declaration order, so callers
         * may change it freely.
         */
        public static GPCPurchaseFailureType[] getAll() {
            return new GPCPurchaseFailureType[]{IAB_SETUP, IAB_PURCHASE, GPC_GATEWAY, IAB_CANCELED};
        }
    }
}
