/*
 * Checks how HandlerBilling reacts to the engine's role message 10029, which carries a player's id
 * and payment key. Each role replaces the GPCPayment in m_Payment. Purchases left pending are
 * delivered later with only their own payload. With platform value "5", the GPCIapManager in
 * m_IapManager buys through the Appstore. Every test starts the game through GameTestSupport.start
 * and waits with await, because payment setup and server calls finish off the test thread.
 * HandlerBilling log lines are matched exactly to tell which Appstore step ran.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.await;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.fields;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.StandInAmazonAppstore;
import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.sdk.payment.GPCPayment;
import com.garbelix.sdk.payment.amazon_iap.GPCIapManager;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.standin.PaymentRoutes;
import com.garbelix.standin.StandInServer;
import com.garbelix.standin.StorePaymentRoutes;

import org.cocos2dx.lib.GameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HandlerBillingTest {
    /**
     * The server path purchases are reported to; the first test inspects every request it
     * received.
     */
    private static final String NOTIFY = "/pay/gateway/android/app/notify";

    @After
    public void tearDown() {
        // GameEngine data outlives a single test, so the platform value set to "5" by the Appstore
        // test is put back to "1".
        GameEngine.setData(HandlerMisc.DEVICEPLATFORM_KEY, "1");
    }

    private static void role(String iggId) {
        // Fields are the id, then a key derived from it, e.g. "4001" gives "pay-key-4001".
        send(10029, fields().writeString(iggId).writeString("pay-key-" + iggId));
    }

    /** The player's role comes and the player buys the item for the character; the store leaves it pending. */
    private static void buyPending(String iggId, String item, String character) throws InterruptedException {
        role(iggId);
        // Read after role(), because each role puts a new payment in m_Payment.
        GPCPayment payment = HandlerBilling.getInstance().m_Payment;
        await(payment::isAvailable);
        // The owned count taken before the purchase lets the wait below detect this purchase,
        // whatever earlier ones the store holds.
        int owned = StandInPlayStore.owned().size();
        StandInPlayStore.approveNextPurchase(item, Purchase.PurchaseState.PENDING);
        // The payload names the character, which the first test later finds in the cha_id of that
        // player's reports.
        payment.pay(item, new GPCPaymentPayload(character, 1));
        await(() -> StandInPlayStore.owned().size() == owned + 1);
    }

    @Test
    public void eachPlayersPurchasePaidLaterIsRedeliveredWithTheirOwnPayloadOnly() throws Exception {
        GameTestSupport.start();
        PaymentRoutes.reset();
        StandInPlayStore.reset();
        // 990000 micros is 0.99 USD, and 4990000 is 4.99.
        StandInPlayStore.addInAppProduct("1001", "60 Gems", 990000, "USD");
        StandInPlayStore.addInAppProduct("1002", "330 Gems", 4990000, "USD");
        buyPending("4001", "1001", "c-a");
        buyPending("4002", "1002", "c-b");
        // Both pending purchases become paid only now, after the second role has replaced the
        // first player's payment, so each one is delivered only when that player's payment starts
        // again.
        StandInPlayStore.payPending();

        // Each player's payment delivers the paid purchases it finds when it starts.
        role("4001");
        // A new role for 4001 builds a new payment, which finds the paid 1001 and delivers it to
        // 4001 alone.
        await(() -> PaymentRoutes.delivered("4001").equals(List.of("1001")));
        role("4002");
        await(() -> PaymentRoutes.delivered("4002").equals(List.of("1002")));
        // The other player's purchase was sent too (and refused), but never with the other's character.
        Map<String, String> characters = Map.of("4001", "c-a", "4002", "c-b");
        // Every report that names one of the two players with a non-empty payload must carry that
        // player's own character.
        for (StandInServer.Request request : StandInServer.received(NOTIFY)) {
            String player = request.query.get("user_id");
            String payload = request.form().get("payload");
            // Reports for other users, or with an empty payload, are not checked.
            if (player != null && characters.containsKey(player) && !payload.isEmpty()) {
                assertEquals(characters.get(player), new JSONObject(payload).getString("cha_id"));
            }
        }
    }

    @Test
    public void aSecondRoleEndsTheFirstRolesPayment() throws Exception {
        GameTestSupport.start();
        role("4010");
        GPCPayment first = HandlerBilling.getInstance().m_Payment;
        await(first::isAvailable);

        role("4011");
        // The first payment is unavailable as soon as the second role is handled, before the new
        // one is ready.
        assertFalse(first.isAvailable());
        await(() -> HandlerBilling.getInstance().m_Payment.isAvailable());
        assertEquals("4011", HandlerBilling.getInstance().m_Payment.getUserID());
    }

    @Test
    public void onAmazonDevicesTheRoleBuysThroughTheAppstore() throws Exception {
        // Platform "5" routes the role to the Appstore manager; the Appstore products are set up
        // before the game starts.
        GameEngine.setData(HandlerMisc.DEVICEPLATFORM_KEY, "5");
        StandInAmazonAppstore.reset();
        StandInAmazonAppstore.addProduct("1001", ProductType.CONSUMABLE);
        StandInAmazonAppstore.addProduct("1002", ProductType.CONSUMABLE);
        GameTestSupport.start();
        role("4030");

        // The card list's items 1001-1003 load, then the user and the products the Appstore sells (no 1003).
        GPCIapManager manager = HandlerBilling.getInstance().m_IapManager;
        // Three SKUs are asked for and the Appstore sells only two, so itemsBySku holds 2 once
        // loading has ended.
        await(() -> manager.getUserIapData() != null && manager.itemsBySku.size() == 2 && manager.isLoadItemsEnd());
        assertEquals(StandInAmazonAppstore.userData().getUserId(), manager.getUserIapData().getAmazonUserId());
        // The unsold SKU 1003 is logged as not prepared.
        assertTrue(logged("amazon payment not prepared: GET_PRODUCT_DATA 1003"));

        // pay returns true, but with no purchase approved, the Appstore answers with a failure:
        // the failure is logged and no receipt is left.
        assertTrue(manager.pay("1001", new GPCPaymentPayload("c-30", 1)));
        await(() -> logged("amazon purchase failed: IAB_PURCHASE null"));
        assertNull(StandInAmazonAppstore.lastReceipt());

        // With this purchase approved, it is delivered to 4030 on the server, and its receipt is
        // marked fulfilled on the Appstore.
        StandInAmazonAppstore.approveNextPurchase("1001");
        manager.pay("1001", new GPCPaymentPayload("c-30", 1));
        await(() -> logged("amazon purchase finished: 1001"));
        assertEquals(List.of("1001"), StorePaymentRoutes.delivered("amazon", "4030"));
        assertTrue(StandInAmazonAppstore.isFulfilled(StandInAmazonAppstore.lastReceipt().getReceiptId()));
    }

    /**
     * Compares whole messages, so a log line only counts when it is identical.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("HandlerBilling").stream().anyMatch(item -> item.msg.equals(message));
    }
}
