/*
 * Drives GPCPayment purchases end to end, with StandInPlayStore as the billing side and
 * StandInServer as the gateway. initialize must reach the "prepared:true" event before pay is
 * called. After that, each test arms the store for its next purchase with approveNextPurchase and
 * waits on the Recorder's event list. The tests cover a paid purchase that is submitted, delivered
 * and consumed, an unapproved purchase that fails without a submit, an item refused while a
 * pending purchase of it is owned, and direct submits that the gateway rejects.
 */
package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.service.listener.PurchaseSubmittalListener;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.standin.PaymentRoutes;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCPaymentPurchaseTest {
    private GPCPayment payment;

    @After
    public void tearDown() {
        if (payment != null) {
            payment.destroy();
        }
    }

    /**
     * Builds the payment, waits for "prepared:true" and checks isAvailable, so every test pays
     * from a prepared payment; the returned recorder keeps collecting events for later pays.
     */
    private PaymentTestSupport.Recorder initialize(Activity activity) throws Exception {
        payment = new GPCPayment(activity);
        PaymentTestSupport.Recorder recorder = new PaymentTestSupport.Recorder();
        payment.initialize(recorder);
        recorder.awaitEvent("prepared:true");
        assertTrue(payment.isAvailable());
        return recorder;
    }

    @Test
    public void aPaidPurchaseIsDeliveredConsumedAndReportedFinished() throws Exception {
        PaymentTestSupport.Recorder recorder = initialize(PaymentTestSupport.start());
        // Only the next purchase of "1001" is approved; without this call the store does not pay,
        // which is the case the next test checks.
        StandInPlayStore.approveNextPurchase("1001", Purchase.PurchaseState.PURCHASED);

        GPCPaymentPayload payload = new GPCPaymentPayload("cha-7", 12);
        // Extra entries put into getVaules() travel in the submitted payload beside cha_id and
        // server_id, as the checks below show.
        payload.getVaules().put("note", "first");
        payment.pay("1001", payload);
        recorder.awaitEvent("finished");

        // Comparing the exact list fixes the order (prepared, then starting, then finished) and
        // rules out any failure event in between.
        assertEquals(Arrays.asList("prepared:true", "starting:true", "finished"), recorder.events);
        assertEquals("1001", recorder.purchase.getSku());
        assertEquals(PaymentTestSupport.USER_ID, recorder.gatewayResult.getUserId());
        assertEquals(Collections.singletonList("1001"), PaymentRoutes.delivered(PaymentTestSupport.USER_ID));
        // An empty owned list means the store consumed the purchase after delivery.
        assertTrue(StandInPlayStore.owned().isEmpty());
        // The gateway got the purchase with the game's payload; the store kept the user and character.
        List<StandInServer.Request> submits = StandInServer.received("/pay/gateway/android/app/notify");
        // The last notify request is taken as this purchase's, since earlier calls may also have
        // reached the route.
        StandInServer.Request submit = submits.get(submits.size() - 1);
        JSONObject sentPayload = new JSONObject(submit.form().get("payload"));
        assertEquals("cha-7", sentPayload.getString("cha_id"));
        assertEquals(12, sentPayload.getInt("server_id"));
        assertEquals("first", sentPayload.getString("note"));
        assertEquals("1", sentPayload.getString("order_type"));
        JSONObject signed = new JSONObject(submit.form().get("signed_data"));
        assertEquals(PaymentTestSupport.USER_ID, signed.getString("obfuscatedAccountId"));
        assertEquals("cha-7", signed.getString("obfuscatedProfileId"));
    }

    @Test
    public void anUnpaidPurchaseEndsInItsFailureAndNothingIsDelivered() throws Exception {
        PaymentTestSupport.Recorder recorder = initialize(PaymentTestSupport.start());
        // Counts the gateway submits before paying, so the check after the failure can show that
        // no new submit was sent.
        int submitsBefore = StandInServer.received("/pay/gateway/android/app/notify").size();

        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        // No approveNextPurchase was made, so the recorder sees IAB_CANCELED, with code "-3"
        // below.
        recorder.awaitEvent("failed:IAB_CANCELED");

        assertEquals("-3", recorder.exception.getCode());
        assertTrue(PaymentRoutes.delivered(PaymentTestSupport.USER_ID).isEmpty());
        assertEquals(submitsBefore, StandInServer.received("/pay/gateway/android/app/notify").size());
        // The next purchase may start.
        StandInPlayStore.approveNextPurchase("1001", Purchase.PurchaseState.PURCHASED);
        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        recorder.awaitEvent("finished");
    }

    @Test
    public void aPurchaseOfAnItemWithAPendingPurchaseIsRefused() throws Exception {
        Activity activity = PaymentTestSupport.start();
        // The purchase is owned before initialize, so the payment starts with the pending purchase
        // of 1002 already in the store.
        StandInPlayStore.own(activity.getPackageName(), "1002", Purchase.PurchaseState.PENDING, PaymentTestSupport.USER_ID);
        PaymentTestSupport.Recorder recorder = initialize(activity);
        StandInPlayStore.approveNextPurchase("1002", Purchase.PurchaseState.PURCHASED);

        payment.pay("1002", new GPCPaymentPayload("cha-7", 12));
        // The approval armed above is left unused; pay reports "pending:1002" with code 120304
        // instead.
        recorder.awaitEvent("pending:1002");

        assertEquals("120304", recorder.exception.getCode());
        assertTrue(PaymentRoutes.delivered(PaymentTestSupport.USER_ID).isEmpty());
        // Another item is bought all the same.
        StandInPlayStore.approveNextPurchase("1001", Purchase.PurchaseState.PURCHASED);
        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        recorder.awaitEvent("finished");
    }

    @Test
    public void theGatewayDeliversOnlyAPaidPurchaseOfTheUser() throws Exception {
        Activity activity = PaymentTestSupport.start();
        Purchase pending = StandInPlayStore.own(activity.getPackageName(), "1001", Purchase.PurchaseState.PENDING, PaymentTestSupport.USER_ID);
        Purchase othersPurchase = StandInPlayStore.own(activity.getPackageName(), "1002", Purchase.PurchaseState.PURCHASED, "999");

        // Gateway refusals are told apart by the readable code: the pending purchase gives
        // 120401-12101, and the purchase owned by user "999" gives 120401-12103.
        assertEquals("120401-12101", submit(new GPCPaymentClientPurchase("inapp", pending)).getReadableUniqueCode());
        assertEquals("120401-12103", submit(new GPCPaymentClientPurchase("inapp", othersPurchase)).getReadableUniqueCode());
        assertTrue(PaymentRoutes.delivered(PaymentTestSupport.USER_ID).isEmpty());
    }

    /**
     * Calls the purchase service directly, outside GPCPayment, with an empty JSON payload. The
     * assertion in the listener requires a null gateway result for each refused submit, and the
     * exception is returned once it is set.
     */
    private static GPCException submit(GPCPaymentClientPurchase purchase) throws InterruptedException {
        final AtomicReference<GPCException> result = new AtomicReference<>();
        PaymentFactory.getPurchaseService().submit(GPCSDKConstant.PaymentType.GOOGLE_PLAY, PaymentTestSupport.USER_ID,
                com.garbelix.sdk.account.AccountTestSupport.GAME_ID, purchase, "{}", new PurchaseSubmittalListener() {
                    @Override
                    public void onPurchaseSubmittalFinished(GPCException exception, GPCPaymentGatewayResult gatewayResult) {
                        assertNull(gatewayResult);
                        result.set(exception);
                    }
                });
        PaymentTestSupport.await(() -> result.get() != null);
        return result.get();
    }
}
