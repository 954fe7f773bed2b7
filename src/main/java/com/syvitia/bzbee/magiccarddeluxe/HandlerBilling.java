/*
 * Holds the player's billing setup as a singleton. initialize stores the Activity, and
 * onMsgLocRoleInfo records the player id and payment key, then builds the payment object for that
 * player. On platform "5" it builds a GPCIapManager and registers an AmazonPurchasingListener for
 * it with the Appstore. It then asks for the user data and loads items, and when they finish
 * loading the listener requests product data. On other platforms it builds a GPCPayment. Both
 * payment objects take the stored Activity, so initialize has to run before role info arrives; the
 * listeners here only log.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.GPCPayment;
import com.garbelix.sdk.payment.amazon_iap.GPCIapManager;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCSubscriptionPayload;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;

import java.util.Map;

/**
 * The game's billing side. It learns the player and the payment key of the role when the role is
 * known, and sets up the SDK's payment for that player: Amazon IAP on Amazon devices (platform
 * "5"), else GPCPayment.
 */
public class HandlerBilling {
    private static final String TAG = "HandlerBilling";

    private static HandlerBilling s_Instance;

    /**
     * The player id from the latest role info, used to build the payment object.
     */
    public String m_strIggId;
    /**
     * The Android payment key from the latest role info.
     */
    public String m_strPaymentKey;
    /**
     * Built only off platform "5"; replaced on each later role info.
     */
    public GPCPayment m_Payment;
    /**
     * Built only on platform "5"; rebuilt on each role info.
     */
    public GPCIapManager m_IapManager;
    /**
     * Null until initialize runs, and passed to both payment constructors.
     */
    private Activity m_Activity;

    /**
     * Created on first use; synchronized so two threads cannot create two instances.
     */
    public static synchronized HandlerBilling getInstance() {
        if (s_Instance == null) {
            s_Instance = new HandlerBilling();
        }
        return s_Instance;
    }

    public void initialize(Activity activity) {
        m_Activity = activity;
    }

    /**
     * The SDK is started before this (role info starts it), so its game id is known.
     */
    public void onMsgLocRoleInfo(MsgLocRoleInfo msg) {
        m_strIggId = msg.strIggId;
        m_strPaymentKey = msg.strAndroidPaymentKey;
        Log.d(TAG, "role: " + m_strIggId);
        // The Amazon path returns before the GPCPayment code, so m_Payment keeps whatever it held
        // before.
        if (HandlerMisc.isPlatForm("5")) {
            initAmazonIap();
            return;
        }
        // A later role info, such as for another player, destroys the old payment before one is
        // built for the new id.
        if (m_Payment != null) {
            m_Payment.destroy();
        }
        m_Payment = new GPCPayment(m_Activity,
                GPCConfigurationManager.sharedInstance().configuration().getGameId(), m_strIggId);
        // Every callback only logs. The exception's code is logged on success as well, since the
        // finish callbacks receive one either way.
        m_Payment.initialize(new GPCPayment.GPCPurchaseListener() {
            @Override
            public void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException exception, String paymentItemId) {
                Log.w(TAG, "pending purchase of " + paymentItemId);
            }

            @Override
            public void onGPCPurchaseFailed(GPCException exception, GPCPayment.GPCPurchaseFailureType type,
                                            GPCPaymentClientPurchase purchase) {
                Log.w(TAG, "purchase failed: " + type + " " + exception.getReadableUniqueCode());
            }

            @Override
            public void onGPCPurchaseFinished(GPCException exception, GPCPaymentClientPurchase purchase,
                                              GPCPaymentGatewayResult gatewayResult) {
                Log.d(TAG, "purchase finished: " + exception.getReadableUniqueCode());
            }

            @Override
            public void onGPCPurchasePreparingFinished(GPCException exception) {
                Log.d(TAG, "payment prepared: " + exception.getReadableUniqueCode());
            }

            @Override
            public void onGPCPurchaseStartingFinished(GPCException exception, GPCGameItem gameItem,
                                                      GPCSubscriptionPayload payload) {
                Log.d(TAG, "purchase started: " + exception.getReadableUniqueCode());
            }

            @Override
            public void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem gameItemSubscribed,
                                                                            GPCGameItem userOwnedGameItem,
                                                                            GPCSubscriptionPayload payload) {
                Log.d(TAG, "subscription owned already");
            }
        });
    }

    private void initAmazonIap() {
        m_IapManager = new GPCIapManager(m_Activity,
                GPCConfigurationManager.sharedInstance().configuration().getGameId(), m_strIggId);
        // The manager's own listener is set before any request is made, so it is in place when
        // results come back.
        m_IapManager.initialize(new GPCIapManager.GPCPurchaseListener() {
            @Override
            public void onGPCPurchaseFinished(Receipt receipt) {
                Log.d(TAG, "amazon purchase finished: " + receipt.getSku());
            }

            @Override
            public void onGPCPurchaseFailed(GPCIapManager.GPCPurchaseFailureType type, String invalidSku) {
                Log.w(TAG, "amazon purchase failed: " + type + " " + invalidSku);
            }

            @Override
            public void onGPCPurchasePreparingFailedFinished(GPCIapManager.AmazonPreparingFailureType type, String invalidSku) {
                Log.w(TAG, "amazon payment not prepared: " + type + " " + invalidSku);
            }

            @Override
            public void onGPCGetPurchaseProuduct(Map<String, Product> skuMap) {
                Log.d(TAG, "amazon products: " + skuMap.keySet());
            }
        });
        AmazonPurchasingListener listener = new AmazonPurchasingListener(m_IapManager);
        // Registered before getUserData and loadItems, so their answers come to this listener.
        PurchasingService.registerListener(m_Activity, listener);
        m_IapManager.getUserData();
        // The same listener is also the items listener: when the items finish loading, it asks the
        // Appstore for their product data.
        m_IapManager.loadItems(listener);
    }
}
