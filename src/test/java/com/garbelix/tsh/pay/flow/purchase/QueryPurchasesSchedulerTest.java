/*
 * Tests QueryPurchasesScheduler, which queries the store's owned purchases, and PurchaseClient,
 * which uses it while preparing to deliver purchases already owned. The scheduler passes each
 * query's error and purchase list to its callback, first at once and then again until stop. The
 * client delivers PURCHASED items through the payment routes and consumes them. It leaves PENDING
 * ones owned and tells its IPurchaseStateListener only that preparation finished.
 */
package com.garbelix.tsh.pay.flow.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.ops.PurchaseClient;
import com.garbelix.ops.PurchaseFlowListener;
import com.garbelix.standin.PaymentRoutes;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.GPCPaymentGatewayResult;
import com.garbelix.tsh.pay.bean.GPCPurchaseFailureType;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.listener.IPurchaseStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The purchase querier's scheduler, and the repayment's purchase client that uses it to deliver
 * owned purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryPurchasesSchedulerTest {
    private static final String USER_ID = "300013";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        OpsTestSupport.start();
        PaymentRoutes.reset();
        // Both resets give each test an empty store and no delivered products, and 1003 is the
        // only product the store sells.
        StandInPlayStore.reset();
        StandInPlayStore.addInAppProduct("1003", "Repayment Pack", 1990000, "USD");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Job: the owned purchases are queried at once, then again on the interval; after stop no
    // result comes.
    @Test
    public void ownedPurchasesAreQueriedAgainOnTheInterval() throws Exception {
        final List<List<GPCPaymentClientPurchase>> results = new CopyOnWriteArrayList<>();
        QueryPurchasesScheduler scheduler = new QueryPurchasesScheduler(activity, PaymentType.GOOGLE_PLAY);
        // The callback records each purchase list; results is copy-on-write because it is appended
        // off the test thread.
        scheduler.start((error, purchases) -> results.add(purchases));
        OpsTestSupport.await(() -> results.size() == 1);
        // The first query runs at start, before anything is owned, so its list is empty.
        assertTrue(results.get(0).isEmpty());

        StandInPlayStore.own(activity.getPackageName(), "1003", Purchase.PurchaseState.PURCHASED, USER_ID);
        // After 1003 becomes owned, retry makes the scheduler query again. Waiting for three
        // results shows a query after that one as well.
        scheduler.retry(1);
        OpsTestSupport.await(() -> results.size() >= 3);
        // The second result holds the 1003 purchase just added.
        assertEquals("1003", results.get(1).get(0).getSku());

        scheduler.stop();
        int stopped = results.size();
        // After stop, 1.5 s of waiting and one more await pass must add no result.
        Thread.sleep(1500);
        OpsTestSupport.await(() -> true);
        assertEquals(stopped, results.size());
    }

    // Once prepared, the purchase client delivers the paid purchases the player owns (paid in an
    // earlier run) and consumes them; a pending one stays owned.
    @Test
    public void thePurchaseClientDeliversOwnedPurchases() throws Exception {
        StandInPlayStore.own(activity.getPackageName(), "1003", Purchase.PurchaseState.PURCHASED, USER_ID);
        // The same product is owned twice: one PURCHASED, which should be delivered and consumed,
        // and one PENDING, which should stay.
        StandInPlayStore.own(activity.getPackageName(), "1003", Purchase.PurchaseState.PENDING, USER_ID);
        final List<String> events = new CopyOnWriteArrayList<>();
        // The client is built for the game id and USER_ID, so any delivery is recorded for that
        // user.
        PurchaseClient client = new PurchaseClient(activity, PaymentType.GOOGLE_PLAY, OpsTestSupport.GAME_ID, USER_ID,
                new PurchaseFlowListener(PaymentType.GOOGLE_PLAY));
        client.prepare(new IPurchaseStateListener() {
            @Override
            public void OnGPCPurchaseFailedDueToThePendingPurchaseOfTheSameItem(GPCException e, String sku) {
                events.add("pending");
            }

            @Override
            public void onGPCPurchaseFailed(GPCException e, GPCPurchaseFailureType type, GPCPaymentClientPurchase p) {
                events.add("failed");
            }

            @Override
            public void onGPCPurchaseFinished(GPCException e, GPCPaymentClientPurchase p, GPCPaymentGatewayResult r) {
                events.add("finished");
            }

            @Override
            public void onGPCPurchasePreparingFinished(GPCException e) {
                // Records whether preparation ended without an error; isNone() is true when the
                // exception holds no error.
                events.add("prepared:" + e.isNone());
            }

            @Override
            public void onGPCPurchaseStartingFinished(GPCException e) {
                events.add("starting");
            }

            @Override
            public void onGPCPurchaseSuccessFromPlatfrom(GPCPaymentClientPurchase p) {
                events.add("platform");
            }

            @Override
            public void onGPCSubscriptionShouldMakeRecurringPaymentsInstead(GPCGameItem gameItem) {
                events.add("recurring");
            }
        });
        try {
            // One owned purchase left means the PURCHASED one was consumed.
            OpsTestSupport.await(() -> StandInPlayStore.owned().size() == 1);
            // 1003 is delivered once, for the PURCHASED copy only.
            assertEquals(Collections.singletonList("1003"), PaymentRoutes.delivered(USER_ID));
            // The one left is the PENDING copy.
            assertEquals(Purchase.PurchaseState.PENDING, StandInPlayStore.owned().get(0).getPurchaseState());
            // Delivered ones are not the listener's: it heard only the preparation.
            assertEquals(Collections.singletonList("prepared:true"), events);
        } finally {
            // destroy runs even if an assertion fails.
            client.destroy();
        }
    }
}
