package com.garbelix.sdk.payment.amazon_iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.StandInAmazonAppstore;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.standin.PaymentRoutes;
import com.garbelix.standin.StandInServer;
import com.garbelix.standin.StorePaymentRoutes;
import com.garbelix.util.LocalStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCIapManagerTest {
    private static final String USER_ID = "300001";

    private Activity activity;
    private GPCIapManager manager;
    private final Recorder recorder = new Recorder();
    private final UserData amazonUser = StandInAmazonAppstore.userData();

    /**
     * The SDK started; the Appstore sells the card list's items 1001-1003 and 9001, which the game does not sell;
     * nothing is paid. The manager has loaded the card list and the Appstore's products of its items, as the game
     * does once the Amazon user is known.
     */
    @Before
    public void setUp() throws Exception {
        AccountTestSupport.start();
        PaymentRoutes.reset();
        StorePaymentRoutes.reset();
        StandInAmazonAppstore.reset();
        for (String sku : new String[]{"1001", "1002", "1003", "9001"}) {
            StandInAmazonAppstore.addProduct(sku, ProductType.CONSUMABLE);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager gets the account tests' game id and the player's user id, and the game id
        // comes back in each cached payload.
        manager = new GPCIapManager(activity, AccountTestSupport.GAME_ID, USER_ID);
        manager.initialize(recorder);
        // The Amazon user id and "US" are set before any test pays.
        manager.setAmazonUserId(amazonUser.getUserId(), "US");
    }

    @Test
    public void anAmazonReceiptIsSubmittedWithItsCachedPayloadDeliveredAndFulfilled() throws Exception {
        final AtomicReference<List<GPCGameItem>> items = new AtomicReference<>();
        manager.loadItems((exception, gameItems) -> items.set(gameItems));
        AccountTestSupport.await(() -> items.get() != null);
        // The card list is requested with pay_method "amazonmobile". It holds 1001 to 1003 but not
        // 9001.
        assertEquals("amazonmobile", last("/pay/hub/get_card_list").query.get("pay_method"));
        List<String> skus = new ArrayList<>();
        for (GPCGameItem item : items.get()) {
            skus.add(String.valueOf(item.getId()));
        }
        assertEquals(3, skus.size());
        // The products come in batches of 20 skus: one here. The load ends with the last batch.
        assertFalse(manager.isLoadItemsEnd());
        // Three skus fit in one batch of 20, so this single call is the last batch, and the
        // recorder then gets the three products.
        manager.getValidPurchaseForSkus(StandInAmazonAppstore.productData(skus));
        assertTrue(manager.isLoadItemsEnd());
        assertEquals(3, recorder.products.size());

        // An item the Appstore did not list is not bought; an unpaid purchase gives no receipt.
        assertFalse(manager.pay("9001", new GPCPaymentPayload("cha-7", 12)));
        assertTrue(manager.pay("1001", new GPCPaymentPayload("cha-7", 12)));
        assertNull(StandInAmazonAppstore.lastReceipt());

        StandInAmazonAppstore.approveNextPurchase("1001");
        assertTrue(manager.pay("1001", new GPCPaymentPayload("cha-7", 12)));
        Receipt receipt = StandInAmazonAppstore.lastReceipt();
        assertNotNull(receipt);
        // Receipts reach the manager through handleReceipt, together with the Amazon user that
        // made them.
        manager.handleReceipt(receipt, amazonUser);
        AccountTestSupport.await(() -> !recorder.events.isEmpty());

        assertEquals(Collections.singletonList("finished:1001"), recorder.events);
        assertEquals(Collections.singletonList("1001"), StorePaymentRoutes.delivered("amazon", USER_ID));
        assertTrue(StandInAmazonAppstore.isFulfilled(receipt.getReceiptId()));
        // The notify request carries the Amazon user id and the cached payload in its query or its
        // form, and field looks in both.
        StandInServer.Request submit = last("/pay/gateway/amazon/app/notify");
        assertEquals(amazonUser.getUserId(), field(submit, "amazon_user_id"));
        // The payload is kept for the receipt: the game's character, of this game.
        String cached = new LocalStorage(activity, GPCIapManager.PAYLOAD_CACHE_FILE).readString(receipt.getReceiptId() + amazonUser.getUserId());
        assertEquals(cached, field(submit, "payload"));
        assertEquals("cha-7", new JSONObject(cached).getString("cha_id"));
        // The cached payload holds the game's character id together with the manager's game id.
        assertEquals(AccountTestSupport.GAME_ID, new JSONObject(cached).getString("game_id"));
    }

    @Test
    public void aReceiptSentAgainKeepsItsPayloadAndOneTheGatewayRefusesFailsButIsFulfilled() throws Exception {
        List<String> skus = Arrays.asList("1001", "1002", "1003", "9001");
        // Here all four skus, 9001 included, are passed as product data, so 9001 can be paid later
        // even though the card list lacks it.
        manager.getValidPurchaseForSkus(StandInAmazonAppstore.productData(skus));
        StandInAmazonAppstore.approveNextPurchase("1001");
        manager.pay("1001", new GPCPaymentPayload("cha-A", 1));
        Receipt receipt = StandInAmazonAppstore.lastReceipt();
        manager.handleReceipt(receipt, amazonUser);
        AccountTestSupport.await(() -> recorder.events.size() == 1);

        // Amazon sends the receipt again while another purchase (of another character) waits.
        manager.pay("1002", new GPCPaymentPayload("cha-B", 2));
        manager.handleReceipt(receipt, amazonUser);
        AccountTestSupport.await(() -> recorder.events.size() == 2);
        assertEquals("finished:1001", recorder.events.get(1));
        // The repeated receipt is submitted with cha-A, the payload cached for it, not the cha-B
        // of the latest payment, and the gateway does not deliver it a second time.
        assertEquals("cha-A", new JSONObject(field(last("/pay/gateway/amazon/app/notify"), "payload")).getString("cha_id"));
        assertEquals(Collections.singletonList("1001"), StorePaymentRoutes.delivered("amazon", USER_ID));

        StandInAmazonAppstore.approveNextPurchase("9001");
        manager.pay("9001", new GPCPaymentPayload("cha-A", 1));
        Receipt refused = StandInAmazonAppstore.lastReceipt();
        manager.handleReceipt(refused, amazonUser);
        AccountTestSupport.await(() -> recorder.events.size() == 3);
        // The gateway refuses 9001, which the game does not sell. The listener gets a GPC_GATEWAY
        // failure naming the sku, yet the receipt is fulfilled and nothing more is delivered.
        assertEquals("failed:GPC_GATEWAY:9001", recorder.events.get(2));
        assertTrue(StandInAmazonAppstore.isFulfilled(refused.getReceiptId()));
        assertEquals(Collections.singletonList("1001"), StorePaymentRoutes.delivered("amazon", USER_ID));
    }

    /** A field of the request's query or form. */
    private static String field(StandInServer.Request request, String name) {
        // The query takes precedence, and the form is read only when the query lacks the name.
        return request.query.containsKey(name) ? request.query.get(name) : request.form().get(name);
    }

    /**
     * Throws IndexOutOfBoundsException when no request came on the path, which fails the test.
     */
    private static StandInServer.Request last(String path) {
        List<StandInServer.Request> requests = StandInServer.received(path);
        return requests.get(requests.size() - 1);
    }

    /**
     * Turns each callback into "finished:<sku>", "failed:<type>:<sku>" or "preparingFailed:<type>"
     * in events, and keeps the latest product map.
     */
    private static final class Recorder implements GPCIapManager.GPCPurchaseListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile Map<String, Product> products;

        @Override
        public void onGPCPurchaseFinished(Receipt receipt) {
            events.add("finished:" + receipt.getSku());
        }

        @Override
        public void onGPCPurchaseFailed(GPCIapManager.GPCPurchaseFailureType type, String invalidSku) {
            events.add("failed:" + type + ":" + invalidSku);
        }

        @Override
        public void onGPCPurchasePreparingFailedFinished(GPCIapManager.AmazonPreparingFailureType type, String invalidSku) {
            events.add("preparingFailed:" + type);
        }

        @Override
        public void onGPCGetPurchaseProuduct(Map<String, Product> skuMap) {
            products = skuMap;
        }
    }
}
