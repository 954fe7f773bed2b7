/*
 * Tests RepaymentModule's product query and repay flow against StandInPlayStore and the payment
 * routes on StandInServer. setUp signs in a Google Play user, sets a compat proxy that reports the
 * game id and the session's user id, and stocks the store with two products. It then registers a
 * Repayment and inits the module with a listener that records each event as
 * "event:errorCode:productId". The tests compare those strings, the gateway's notify requests, the
 * delivered products and what the store still owns.
 */
package com.garbelix.tsh.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.base.CompatProxyManager;
import com.garbelix.operations.compact.OperationsCompatProxy;
import com.garbelix.operations.migrate.utils.modules.RepaymentModule;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.standin.PaymentRoutes;
import com.garbelix.standin.StandInServer;
import com.garbelix.tsh.bridge.OnQueryProductsResultListener;
import com.garbelix.tsh.pay.bean.GPCProduct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ticket page's repayment through RepaymentModule, as the web Activity's onQueryProducts and
 * onRepay reach it, with a tsh.pay.Repayment registered as the game's start does.
 */
@RunWith(RobolectricTestRunner.class)
public class RepaymentTest {
    private static final String USER_ID = "300012";
    /**
     * Path on StandInServer that receives the gateway submission; counting its requests shows
     * whether a purchase was submitted.
     */
    private static final String NOTIFY = "/pay/gateway/android/app/notify";

    private final RepaymentModule module = new RepaymentModule();
    /**
     * A copy-on-write list, so the test thread can read events appended by callbacks running on
     * other threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.start();
        OpsTestSupport.start();
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GOOGLE_PLAY, USER_ID, "key-" + USER_ID, true, "1", "", "");
        // The module reads the game and user ids through this proxy; the user id is taken from the
        // live session, so it is USER_ID.
        CompatProxyManager.sharedInstance().setProxy(new OperationsCompatProxy() {
            @Override
            public String getGameId() {
                return OpsTestSupport.GAME_ID;
            }

            @Override
            public String getUserId() {
                return GPCSessionManager.sharedInstance().currentSession().getUserId();
            }
        });
        // Both resets clear state left by earlier tests, such as delivered products and owned
        // purchases.
        PaymentRoutes.reset();
        StandInPlayStore.reset();
        // Prices are in micros: 990000 is 0.99 USD and 1990000 is 1.99 USD, which the first test
        // expects to see formatted as $1.99.
        StandInPlayStore.addInAppProduct("1001", "60 Gems", 990000, "USD");
        StandInPlayStore.addInAppProduct("1003", "Repayment Pack", 1990000, "USD");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.registerRepayment(activity, new Repayment());
        // Each event is joined with colons. An empty error code gives two colons, as in
        // "finished::1003".
        module.init(activity, (event, errorCode, productId) -> events.add(event + ":" + errorCode + ":" + productId));
        // The store connects on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Ends the module after each test so the next setUp starts with a new store connection.
        module.onDestroy();
    }

    private static final class Queried implements OnQueryProductsResultListener {
        /**
         * Fields are volatile because the result arrives on another thread.
         */
        volatile String errorCode;
        volatile boolean hasPurchase;
        volatile List<GPCProduct> products;

        @Override
        public void onQueryProductsResult(String errorCode, boolean hasPurchase, List<GPCProduct> products) {
            this.hasPurchase = hasPurchase;
            this.products = products;
            // errorCode is written last, and the wait below polls it. Once it is non-null, the
            // earlier volatile writes to hasPurchase and products are visible too.
            this.errorCode = errorCode;
        }
    }

    private Queried query() throws Exception {
        Queried queried = new Queried();
        module.onQueryProducts(queried);
        // Waits until any result has arrived. An empty error code means success, so null marks
        // "not yet".
        OpsTestSupport.await(() -> queried.errorCode != null);
        return queried;
    }

    // Job: the repayment products (category 11) are listed with the store's price and whether a
    // purchase of one is owned.
    @Test
    public void productsAreListedWithWhetherAPurchaseIsOwned() throws Exception {
        Queried queried = query();
        assertEquals("", queried.errorCode);
        // Only 1003 is listed, although the store also sells 1001.
        assertEquals(1, queried.products.size());
        GPCProduct product = queried.products.get(0);
        assertEquals("1003", product.id);
        assertEquals("$1.99", product.price);
        assertEquals("USD", product.currencyCode);
        assertEquals(1990000, product.priceAmountMicros);
        assertFalse(queried.hasPurchase);

        // Owning 1001, which is not a listed product, leaves hasPurchase false; only owning 1003
        // sets it.
        StandInPlayStore.own(activity.getPackageName(), "1001", Purchase.PurchaseState.PURCHASED, USER_ID);
        assertFalse(query().hasPurchase);
        StandInPlayStore.own(activity.getPackageName(), "1003", Purchase.PurchaseState.PURCHASED, USER_ID);
        assertTrue(query().hasPurchase);
    }

    // The card list failing gives its error and no products.
    @Test
    public void aFailingCardListGivesNoProducts() throws Exception {
        // With the card list down, the query fails with error code 220102 and an empty product
        // list; the finally restores the route for later tests.
        PaymentRoutes.setCardListDown(true);
        try {
            Queried queried = query();
            assertEquals("220102", queried.errorCode);
            assertTrue(queried.products.isEmpty());
        } finally {
            PaymentRoutes.setCardListDown(false);
        }
    }

    // Job: repaying a product the player pays is submitted to the gateway, acknowledged and
    // consumed.
    @Test
    public void aPaidRepaymentIsSubmittedAcknowledgedAndConsumed() throws Exception {
        // The product list is loaded first, and the notify count is taken next, so only this
        // repayment's submission is counted.
        query();
        int before = StandInServer.received(NOTIFY).size();
        // The store approves the next purchase of 1003 as PURCHASED, so the flow reaches the
        // gateway.
        StandInPlayStore.approveNextPurchase("1003", Purchase.PurchaseState.PURCHASED);

        module.onRepay("1003");
        // Waits for the finished event with an empty error code. Earlier events must be
        // purchasing, then purchased.
        OpsTestSupport.await(() -> events.contains("finished::1003"));

        assertEquals("purchasing::1003", events.get(0));
        assertEquals("purchased::1003", events.get(1));
        List<StandInServer.Request> submits = StandInServer.received(NOTIFY);
        assertEquals(before + 1, submits.size());
        StandInServer.Request submit = submits.get(submits.size() - 1);
        // Query parameters and form fields are merged, so the checks hold whichever way the
        // gateway request carries them.
        Map<String, String> fields = new HashMap<>(submit.query);
        fields.putAll(submit.form());
        // signed_data is the store's purchase JSON, which names the product bought.
        assertEquals("1003", new JSONObject(fields.get("signed_data")).getString("productId"));
        assertEquals(USER_ID, fields.get("user_id"));
        assertEquals(Collections.singletonList("1003"), PaymentRoutes.delivered(USER_ID));
        // Acknowledged and consumed: the player no longer owns it.
        assertTrue(StandInPlayStore.owned().isEmpty());
    }

    // Job: a repayment the player leaves unpaid reports its failure; nothing reaches the gateway.
    @Test
    public void aCancelledRepaymentReportsItsFailure() throws Exception {
        int before = StandInServer.received(NOTIFY).size();
        // No purchase was approved, so the store flow does not pay. The second event is
        // purchase_failed with 220203, and the notify count does not change.
        module.onRepay("1003");
        OpsTestSupport.await(() -> events.size() >= 2);

        assertEquals("purchase_failed:220203:1003", events.get(1));
        assertEquals(before, StandInServer.received(NOTIFY).size());
    }

    // A gateway that refuses the purchase reports a gateway failure and leaves
    // the purchase owned, so that it can be delivered later.
    @Test
    public void aRefusedPurchaseIsAGatewayFailureAndStaysOwned() throws Exception {
        // A product the store sells but the game's card list does not have.
        StandInPlayStore.addInAppProduct("1009", "Unknown Pack", 990000, "USD");
        // 1009 is added only to the store, so the payment routes refuse it when the paid purchase
        // is submitted.
        StandInPlayStore.approveNextPurchase("1009", Purchase.PurchaseState.PURCHASED);

        module.onRepay("1009");
        OpsTestSupport.await(() -> events.size() >= 3);

        // The third event is gateway_failed with 220204, and the store still owns one purchase
        // because it was neither acknowledged nor consumed.
        assertEquals("gateway_failed:220204:1009", events.get(2));
        assertEquals(1, StandInPlayStore.owned().size());
    }

    // A product the store does not sell cannot be started: the repayment fails.
    @Test
    public void aProductTheStoreDoesNotSellFailsToStart() throws Exception {
        // 4040 was never added to the store, so the purchase cannot start. The second event is
        // repayment_failed with 220201.
        module.onRepay("4040");
        OpsTestSupport.await(() -> events.size() >= 2);

        assertEquals("repayment_failed:220201:4040", events.get(1));
        // The registered Repayment is still held after the failure.
        assertNotNull(module.getRepayment());
    }
}
