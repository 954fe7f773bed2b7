/*
 * Checks that GPCPayment redelivers owned purchases once initialize starts it, reporting each one
 * through the redelivery listener. The store is seeded with a paid purchase of the user, a paid
 * purchase of user "999" and a pending one; only the first is expected to be delivered and
 * consumed. With setGameSupportMultipleRoles(true), a paid purchase whose character is unknown
 * stays in the store undelivered.
 */
package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.listener.GPCPurchaseRedeliveryListener;
import com.garbelix.standin.PaymentRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class GPCPaymentRedeliveryTest {
    private GPCPayment payment;

    @After
    public void tearDown() {
        if (payment != null) {
            payment.destroy();
        }
    }

    @Test
    public void ownedPurchasesNotDeliveredAreDeliveredAgainWhenThePaymentStarts() throws Exception {
        Activity activity = PaymentTestSupport.start();
        // Paid in an earlier run that stopped before the gateway delivered it; and one of another user.
        StandInPlayStore.own(activity.getPackageName(), "1002", Purchase.PurchaseState.PURCHASED, PaymentTestSupport.USER_ID);
        StandInPlayStore.own(activity.getPackageName(), "1001", Purchase.PurchaseState.PURCHASED, "999");
        StandInPlayStore.own(activity.getPackageName(), "2001", Purchase.PurchaseState.PENDING, PaymentTestSupport.USER_ID);

        payment = new GPCPayment(activity);
        // Keyed by SKU, so each purchase keeps one entry and a repeated report replaces it.
        final Map<String, GPCException> redelivered = new ConcurrentHashMap<>();
        final Map<String, GPCPaymentGatewayResult> results = new ConcurrentHashMap<>();
        payment.setRedeliveryListener(new GPCPurchaseRedeliveryListener() {
            @Override
            public void onGPCPurchaseRedelivered(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result) {
                // A null result is skipped, so results holds only purchases the gateway answered
                // with one.
                if (result != null) {
                    results.put(purchase.getSku(), result);
                }
                redelivered.put(purchase.getSku(), exception);
            }
        });
        payment.initialize(new PaymentTestSupport.Recorder());
        // Two reports and two owned purchases left mean the paid 1002 was consumed; waiting on the
        // reports alone could return before the consumption.
        PaymentTestSupport.await(() -> redelivered.size() == 2 && StandInPlayStore.owned().size() == 2);

        assertTrue(redelivered.get("1002").isNone());
        assertEquals(PaymentTestSupport.USER_ID, results.get("1002").getUserId());
        assertEquals(Collections.singletonList("1002"), PaymentRoutes.delivered(PaymentTestSupport.USER_ID));
        // The gateway refused the other user's purchase: the store keeps it, and the pending one, unpaid yet.
        assertEquals("120401-12103", redelivered.get("1001").getReadableUniqueCode());
        // ConcurrentHashMap refuses null values, so a report with a null exception would throw in
        // the listener; null here means 2001 was never reported.
        assertNull(redelivered.get("2001"));
        for (Purchase purchase : StandInPlayStore.owned()) {
            assertTrue(purchase.getProducts().get(0).equals("1001") || purchase.getProducts().get(0).equals("2001"));
        }
    }

    @Test
    public void aGameWithSeveralCharactersGetsNoPurchaseWhoseCharacterIsUnknown() throws Exception {
        Activity activity = PaymentTestSupport.start();
        StandInPlayStore.own(activity.getPackageName(), "1002", Purchase.PurchaseState.PURCHASED, PaymentTestSupport.USER_ID);

        payment = new GPCPayment(activity);
        // Set before initialize, so the redelivery at start already applies it.
        payment.setGameSupportMultipleRoles(true);
        PaymentTestSupport.Recorder recorder = new PaymentTestSupport.Recorder();
        payment.initialize(recorder);
        recorder.awaitEvent("prepared:true");
        // The scheduler's first query comes back at once.
        PaymentTestSupport.idle(1000);

        assertTrue(PaymentRoutes.delivered(PaymentTestSupport.USER_ID).isEmpty());
        // After the first query has run, the purchase is still owned and nothing has been
        // delivered.
        assertEquals(1, StandInPlayStore.owned().size());
    }
}
