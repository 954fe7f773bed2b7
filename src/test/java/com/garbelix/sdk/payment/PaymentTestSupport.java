package com.garbelix.sdk.payment;

import android.app.Activity;

import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCSubscriptionPayload;
import com.garbelix.standin.PaymentRoutes;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the SDK as the program does, logs a user in, and sets the store (the Play Billing stand-in) and the
 * payment servers (the stand-in server) to their start: the store sells the card list's items 1001, 1002 and the
 * subscriptions 2001, 2002 (not 1003), and nothing is paid.
 */
final class PaymentTestSupport {
    static final String USER_ID = "300001";

    private PaymentTestSupport() {
    }

    /**
     * The resets come after the session is made and before the products are added, so no items or
     * payments from an earlier test carry over. The Activity is built last and returned for tests
     * that need one.
     */
    static Activity start() throws Exception {
        AccountTestSupport.start();
        // Logs in USER_ID with a session key built from it, "key-300001".
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GOOGLE_PLAY, USER_ID, "key-" + USER_ID, true, "1", "", "");
        PaymentRoutes.reset();
        StandInPlayStore.reset();
        StandInPlayStore.addInAppProduct("1001", "60 Gems", 990000, "USD");
        StandInPlayStore.addInAppProduct("1002", "330 Gems", 4990000, "USD");
        StandInPlayStore.addSubscription("2001", "Monthly Card", 4990000, "USD", "P1M");
        StandInPlayStore.addSubscription("2002", "Premium Monthly Card", 9990000, "USD", "P1M");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Delegates to the account tests' waiting, so payment and account tests wait the same way.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        AccountTestSupport.await(condition);
    }

    /** Runs the main looper for a while, so that the answers due in that time come. */
    static void idle(long millis) throws InterruptedException {
        // Runs the queued main-thread tasks every 10 ms until millis have passed, so answers
        // posted to the main looper in that time get handled. It never returns early.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the purchase listener was told, in order ("starting", "platform", "finished", "failed:<type>"...). */
    static final class Recorder implements GPCPayment.GPCPurchaseListener {
        /**
         * A CopyOnWriteArrayList and volatile fields let the test thread see what callbacks on
         * other threads wrote.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Each callback that carries an exception overwrites this field, so it holds the exception
         * from the latest such callback.
         */
        volatile GPCException exception;
        volatile GPCPaymentClientPurchase purchase;
        volatile GPCPaymentGatewayResult gatewayResult;
        volatile GPCGameItem owned;
        volatile GPCSubscriptionPayload subscription;

        @Override
        public void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException e, String paymentItemId) {
            exception = e;
            events.add("pending:" + paymentItemId);
        }

        @Override
        public void onGPCPurchaseFailed(GPCException e, GPCPayment.GPCPurchaseFailureType type, GPCPaymentClientPurchase p) {
            exception = e;
            purchase = p;
            events.add("failed:" + type);
        }

        @Override
        public void onGPCPurchaseFinished(GPCException e, GPCPaymentClientPurchase p, GPCPaymentGatewayResult result) {
            exception = e;
            purchase = p;
            gatewayResult = result;
            events.add("finished");
        }

        @Override
        public void onGPCPurchasePreparingFinished(GPCException e) {
            exception = e;
            // Records whether preparing ended without an error, as "prepared:true" or
            // "prepared:false".
            events.add("prepared:" + e.isNone());
        }

        @Override
        public void onGPCPurchaseStartingFinished(GPCException e, GPCGameItem gameItem, GPCSubscriptionPayload payload) {
            exception = e;
            events.add("starting:" + e.isNone());
        }

        @Override
        public void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem subscribed, GPCGameItem ownedItem,
                                                                        GPCSubscriptionPayload payload) {
            owned = ownedItem;
            subscription = payload;
            // Records the item the player tried to subscribe to, and keeps the owned item and
            // payload for checks.
            events.add("recurring:" + subscribed.getId());
        }

        /** Waits for the event, then tells whether it came. */
        boolean awaitEvent(String event) throws InterruptedException {
            // Returns true once events holds the event. It never returns false, so the call only
            // blocks.
            await(() -> events.contains(event));
            return true;
        }
    }
}
