package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.listener.GPCPurchaseRedeliveryListener;
import com.garbelix.standin.StandInServer;
import com.garbelix.standin.StorePaymentRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import ru.rustore.sdk.billingclient.StandInRuStore;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

@RunWith(RobolectricTestRunner.class)
public class RuStorePaymentTest {
    private GPCPayment payment;

    @After
    public void tearDown() {
        if (payment != null) {
            payment.destroy();
        }
    }

    /** RuStore sells 1001 (99.00 RUB) and 1002 (3,499.00 RUB); nothing is paid. */
    private static Activity start() throws Exception {
        Activity activity = PaymentTestSupport.start();
        StorePaymentRoutes.reset();
        StandInRuStore.reset();
        StandInRuStore.addProduct("1001", "60 Gems", 9900, "RUB");
        StandInRuStore.addProduct("1002", "330 Gems", 349900, "RUB");
        return activity;
    }

    /**
     * Keeps the payment in the field so tearDown destroys it. Returns once the recorder has its
     * first event, the result of preparing.
     */
    private PaymentTestSupport.Recorder initialize(Activity activity) throws Exception {
        payment = new GPCPayment(activity, GPCSDKConstant.PaymentType.RUSTORE);
        PaymentTestSupport.Recorder recorder = new PaymentTestSupport.Recorder();
        payment.initialize(recorder);
        PaymentTestSupport.await(() -> !recorder.events.isEmpty());
        return recorder;
    }

    @Test
    public void aRuStorePurchaseIsPaidForTheGatewaysOrderDeliveredAndConfirmed() throws Exception {
        PaymentTestSupport.Recorder recorder = initialize(start());
        assertEquals("prepared:true", recorder.events.get(0));
        assertTrue(payment.isAvailable());

        // The card list's items carry RuStore's prices; the item RuStore does not sell has none.
        final AtomicReference<List<GPCGameItem>> items = new AtomicReference<>();
        payment.loadItems((exception, gameItems) -> items.set(gameItems));
        PaymentTestSupport.await(() -> items.get() != null);
        // find fails the test with an AssertionError when an item is missing from the list.
        GPCGameItem gems = find(items.get(), 1001);
        assertEquals("99.00 RUB", gems.getSkuDetails().getPrice());
        // Micros are the price times one million: 99.00 RUB is 99,000,000 and 3,499.00 RUB is
        // 3,499,000,000.
        assertEquals(99000000L, gems.getSkuDetails().getPriceAmountMicros());
        assertEquals("RUB", gems.getSkuDetails().getPriceCurrencyCode());
        assertEquals(3499000000L, find(items.get(), 1002).getSkuDetails().getPriceAmountMicros());
        // 1003 is on the card list but RuStore does not sell it, so it has no sku details.
        assertNull(find(items.get(), 1003).getSkuDetails());

        // Unpaid: nothing is delivered.
        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        recorder.awaitEvent("failed:IAB_CANCELED");
        assertEquals("-3", recorder.exception.getCode());
        assertTrue(StorePaymentRoutes.delivered("rustore", PaymentTestSupport.USER_ID).isEmpty());

        StandInRuStore.approveNextPurchase("1001");
        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        // Approving the next purchase of 1001 lets this payment run through to finished.
        recorder.awaitEvent("finished");

        assertEquals("1001", recorder.purchase.getSku());
        assertEquals(PaymentTestSupport.USER_ID, recorder.gatewayResult.getUserId());
        assertEquals(Collections.singletonList("1001"), StorePaymentRoutes.delivered("rustore", PaymentTestSupport.USER_ID));
        // Confirmed to RuStore: the player no longer holds it.
        PaymentTestSupport.await(() -> StandInRuStore.owned().isEmpty());
        // The purchase was made for the order the gateway made with the game's payload.
        List<StandInServer.Request> orders = StandInServer.received("/pay/gateway/rustore/app/create");
        StandInServer.Request order = orders.get(orders.size() - 1);
        // The order request sends the payload as a JSON form field, and the game's character id
        // cha-7 must be in it.
        assertEquals("cha-7", new JSONObject(order.form().get("payload")).getString("cha_id"));
        assertTrue(recorder.purchase.getOrderId().startsWith("RUS"));
    }

    @Test
    public void onlyPaidRuStorePurchasesOfThePlayerAreDeliveredAgain() throws Exception {
        Activity activity = start();
        // Before the payment starts, USER_ID owns one paid purchase and one that is still waiting
        // for payment (invoice created).
        StandInRuStore.own("1002", "RUS-earlier-1", PaymentTestSupport.USER_ID, PurchaseState.PAID);
        Purchase unpaid = StandInRuStore.own("1001", "RUS-earlier-2", PaymentTestSupport.USER_ID, PurchaseState.INVOICE_CREATED);

        payment = new GPCPayment(activity, GPCSDKConstant.PaymentType.RUSTORE);
        final Map<String, GPCException> redelivered = new ConcurrentHashMap<>();
        // The listener is set before initialize is called, so it is in place when the owned
        // purchases are redelivered.
        payment.setRedeliveryListener(new GPCPurchaseRedeliveryListener() {
            @Override
            public void onGPCPurchaseRedelivered(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result) {
                redelivered.put(purchase.getSku(), exception);
            }
        });
        payment.initialize(new PaymentTestSupport.Recorder());
        // Waiting for both conditions shows that 1002 was delivered and also confirmed, which
        // leaves only the unpaid 1001 owned.
        PaymentTestSupport.await(() -> redelivered.containsKey("1002") && StandInRuStore.owned().size() == 1);

        assertTrue(redelivered.get("1002").isNone());
        assertEquals(Collections.singletonList("1002"), StorePaymentRoutes.delivered("rustore", PaymentTestSupport.USER_ID));
        // The purchase that waits for its payment is neither delivered nor confirmed.
        PaymentTestSupport.idle(300);
        assertFalse(redelivered.containsKey("1001"));
        assertEquals(unpaid.getPurchaseId(), StandInRuStore.owned().get(0).getPurchaseId());
    }

    @Test
    public void withoutRuStoreSignInOrPaymentsNothingIsBought() throws Exception {
        Activity activity = start();
        // The player is not signed in to RuStore. Preparing still succeeds, and only the purchase
        // fails.
        StandInRuStore.setAuthorized(false);
        PaymentTestSupport.Recorder recorder = initialize(activity);
        assertEquals("prepared:true", recorder.events.get(0));

        StandInRuStore.approveNextPurchase("1001");
        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        recorder.awaitEvent("failed:IAB_PURCHASE");

        // The player is sent to RuStore's sign-in.
        assertEquals("121002", recorder.exception.getCode());
        // The failure also starts an activity whose data is RuStore's sign-in URI.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertNotNull(signIn);
        assertEquals("rustore://auth", signIn.getDataString());
        assertTrue(StandInRuStore.owned().isEmpty());
        // Destroyed here because initialize below replaces the field, and tearDown reaches only
        // the newer payment.
        payment.destroy();

        // Where RuStore cannot take payments, the payment is not prepared.
        StandInRuStore.setAvailable(false);
        PaymentTestSupport.Recorder unavailable = initialize(activity);
        assertEquals("prepared:false", unavailable.events.get(0));
        assertEquals("121001", unavailable.exception.getCode());
        assertFalse(payment.isAvailable());
    }

    private static GPCGameItem find(List<GPCGameItem> items, int id) {
        for (GPCGameItem item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        throw new AssertionError("no item " + id);
    }
}
