package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.listener.GPCPurchaseRedeliveryListener;
import com.garbelix.standin.StandInServer;
import com.garbelix.standin.StorePaymentRoutes;
import com.samsung.android.sdk.iap.lib.helper.StandInGalaxyStore;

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

@RunWith(RobolectricTestRunner.class)
public class SamsungPaymentTest {
    private GPCPayment payment;

    @After
    public void tearDown() {
        if (payment != null) {
            payment.destroy();
        }
    }

    /** The Galaxy Store sells the consumables 1001 (0.99 USD), 1002 (4.99 USD) and the non-consumable 1003; nothing is paid. */
    private static Activity start() throws Exception {
        Activity activity = PaymentTestSupport.start();
        StorePaymentRoutes.reset();
        StandInGalaxyStore.reset();
        StandInGalaxyStore.addItem("1001", "60 Gems", 0.99, "USD", true);
        StandInGalaxyStore.addItem("1002", "330 Gems", 4.99, "USD", true);
        StandInGalaxyStore.addItem("1003", "Repayment Pack", 1.99, "USD", false);
        return activity;
    }

    @Test
    public void aSamsungPurchaseCarriesTheGatewaysOrderAndIsDeliveredAndConsumed() throws Exception {
        payment = new GPCPayment(start(), GPCSDKConstant.PaymentType.SAMSUNG);
        PaymentTestSupport.Recorder recorder = new PaymentTestSupport.Recorder();
        payment.initialize(recorder);
        // Preparing must succeed before any items are loaded.
        recorder.awaitEvent("prepared:true");

        // The "samsung" card list, with the Galaxy Store's prices.
        final AtomicReference<List<GPCGameItem>> items = new AtomicReference<>();
        payment.loadItems((exception, gameItems) -> items.set(gameItems));
        PaymentTestSupport.await(() -> items.get() != null);
        // The card list is requested with pay_method "samsung", so the game's Samsung items are
        // listed.
        assertEquals("samsung", last("/pay/hub/get_card_list").query.get("pay_method"));
        GPCGameItem gems = items.get().get(0);
        assertEquals(Integer.valueOf(1001), gems.getId());
        assertEquals("$0.99", gems.getSkuDetails().getPrice());
        // The amount in micros is the price times one million: 0.99 USD is 990000, shown as
        // "$0.99".
        assertEquals(990000L, gems.getSkuDetails().getPriceAmountMicros());

        // Unpaid: nothing is delivered.
        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        recorder.awaitEvent("failed:IAB_CANCELED");
        assertEquals("-3", recorder.exception.getCode());

        StandInGalaxyStore.approveNextPurchase("1001");
        payment.pay("1001", new GPCPaymentPayload("cha-7", 12));
        recorder.awaitEvent("finished");

        // The payment carried the order number the gateway gave for the game's character through.
        StandInServer.Request order = last("/pay/gateway/samsung/app/create");
        assertEquals("cha-7", new JSONObject(order.headers.get("payload")).getString("cha_id"));
        // The gateway's notify request carries the store's signed data, whose mPassThroughParam is
        // the order number starting with SAM. The purchase reports the same number as its order
        // id.
        String passThrough = new JSONObject(last("/pay/gateway/samsung/app/notify").form().get("signed_data")).getString("mPassThroughParam");
        assertTrue(passThrough.startsWith("SAM"));
        assertEquals(passThrough, recorder.purchase.getOrderId());
        assertEquals(Collections.singletonList("1001"), StorePaymentRoutes.delivered("samsung", PaymentTestSupport.USER_ID));
        // Delivered and consumed, so the item no longer appears as owned.
        assertTrue(StandInGalaxyStore.ownedItems().isEmpty());
    }

    @Test
    public void ownedConsumablesAreDeliveredAgainAndConsumedOtherItemsAreLeft() throws Exception {
        Activity activity = start();
        // A consumable and a non-consumable are owned before the payment starts.
        StandInGalaxyStore.own("1002", "SAM-earlier-1");
        StandInGalaxyStore.own("1003", "SAM-earlier-2");

        payment = new GPCPayment(activity, GPCSDKConstant.PaymentType.SAMSUNG);
        final Map<String, GPCException> redelivered = new ConcurrentHashMap<>();
        payment.setRedeliveryListener(new GPCPurchaseRedeliveryListener() {
            @Override
            public void onGPCPurchaseRedelivered(GPCException exception, GPCPaymentClientPurchase purchase, GPCPaymentGatewayResult result) {
                redelivered.put(purchase.getSku(), exception);
            }
        });
        payment.initialize(new PaymentTestSupport.Recorder());
        // Ends when 1002 has been redelivered and consumed, which leaves only 1003 owned.
        PaymentTestSupport.await(() -> redelivered.containsKey("1002") && StandInGalaxyStore.ownedItems().size() == 1);

        assertTrue(redelivered.get("1002").isNone());
        assertEquals(Collections.singletonList("1002"), StorePaymentRoutes.delivered("samsung", PaymentTestSupport.USER_ID));
        // Gives a late redelivery of 1003 time to appear before its absence is checked.
        PaymentTestSupport.idle(300);
        assertFalse(redelivered.containsKey("1003"));
        assertEquals(Collections.singletonList("1003"), StandInGalaxyStore.ownedItems());
    }

    /**
     * Throws IndexOutOfBoundsException when no request came on the path, which fails the test.
     */
    private static StandInServer.Request last(String path) {
        List<StandInServer.Request> requests = StandInServer.received(path);
        return requests.get(requests.size() - 1);
    }
}
