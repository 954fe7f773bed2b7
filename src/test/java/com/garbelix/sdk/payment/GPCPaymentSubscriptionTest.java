/*
 * Covers subscriptions through GPCPayment and the subscription service. Availability is asked of
 * PaymentFactory.getSubscriptionService, and a subscription is bought with subscribeTo after
 * loadItems has filled the items. Subscribing again to a held subscription is answered with a
 * "recurring" event that carries the owned item and the earlier payload. A subscription whose item
 * was not loaded cannot start and gives 120305.
 */
package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.service.SubscriptionService;
import com.garbelix.sdk.payment.service.bean.GPCRequestRetryProfile;
import com.garbelix.sdk.payment.service.listener.GPCSubscriptionAvailableListener;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCPaymentSubscriptionTest {
    private GPCPayment payment;

    @After
    public void tearDown() {
        if (payment != null) {
            payment.destroy();
        }
    }

    /**
     * Asks whether the user can still subscribe to productId. The listener must report no error,
     * and the answer is boxed, so a null reference means no callback yet.
     */
    private static boolean available(String productId) throws InterruptedException {
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        SubscriptionService service = PaymentFactory.getSubscriptionService();
        service.isSubscriptionAvailable(PaymentTestSupport.USER_ID, AccountTestSupport.GAME_ID, productId, new GPCSubscriptionAvailableListener() {
            @Override
            public void onResult(GPCException exception, boolean isAvailable, GPCRequestRetryProfile retryProfile) {
                assertTrue(exception.isNone());
                answer.set(isAvailable);
            }
        });
        PaymentTestSupport.await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void aSubscriptionIsCheckedBoughtNotifiedAndAcknowledged() throws Exception {
        Activity activity = PaymentTestSupport.start();
        payment = new GPCPayment(activity);
        PaymentTestSupport.Recorder recorder = new PaymentTestSupport.Recorder();
        payment.initialize(recorder);
        recorder.awaitEvent("prepared:true");
        final AtomicReference<List<GPCGameItem>> items = new AtomicReference<>();
        // The items must be loaded before subscribeTo; the second test shows that a subscription
        // not loaded fails with 120305.
        payment.loadItems((e, loaded) -> items.set(loaded));
        PaymentTestSupport.await(() -> items.get() != null);
        assertTrue(available("2001"));

        StandInPlayStore.approveNextPurchase("2001", Purchase.PurchaseState.PURCHASED);
        payment.subscribeTo("2001", new GPCPaymentPayload("cha-7", 12));
        recorder.awaitEvent("finished");

        assertEquals("2001", recorder.purchase.getSku());
        assertEquals(PaymentTestSupport.USER_ID, recorder.gatewayResult.getUserId());
        // The store keeps the subscription, acknowledged; the gateway holds it for the user.
        assertTrue(StandInPlayStore.owned().get(0).isAcknowledged());
        assertFalse(available("2001"));
        assertTrue(available("2002"));

        // Subscribing again: the user should keep paying the subscription held, with its payload.
        payment.subscribeTo("2001", new GPCPaymentPayload("cha-7", 12));
        // The second subscribeTo has no new approval, and the held subscription is reported as
        // "recurring:2001" instead of a new purchase.
        recorder.awaitEvent("recurring:2001");
        assertEquals(Integer.valueOf(2001), recorder.owned.getId());
        assertEquals("cha-7", recorder.subscription.getAssociatedPaymentPayload().getChaId());
        // getExpiredAt is compared in seconds, so the current time in milliseconds is divided by
        // 1000.
        assertTrue(recorder.subscription.getExpiredAt() > System.currentTimeMillis() / 1000);
        List<StandInServer.Request> checks = StandInServer.received("/pay/gateway/android/sub/check_subscription");
        // receipt_data is JSON array text. The regex strips its first "[" and last "]", so
        // "[{...}]" becomes "{...}"; this parses only when the array holds one receipt.
        JSONObject receipt = new JSONObject(checks.get(checks.size() - 1).form().get("receipt_data").replaceAll("^\\[|\\]$", ""));
        assertEquals("2001", receipt.getString("productId"));
    }

    @Test
    public void aSubscriptionNotLoadedCannotStart() throws Exception {
        Activity activity = PaymentTestSupport.start();
        payment = new GPCPayment(activity);
        PaymentTestSupport.Recorder recorder = new PaymentTestSupport.Recorder();
        payment.initialize(recorder);
        recorder.awaitEvent("prepared:true");

        payment.subscribeTo("2001", new GPCPaymentPayload("cha-7", 12));
        // No loadItems ran before this call, so the start is reported false, with code 120305.
        recorder.awaitEvent("starting:false");

        assertEquals("120305", recorder.exception.getCode());
    }
}
