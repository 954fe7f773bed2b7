/*
 * Tests GPCPayment.loadItems. With a user, the items are expected to join the server's card list
 * with the store's prices, keyed by id through byId, and to fill payment.itemsCache for purchases.
 * Without a user, loadItems returns false at once. When PaymentRoutes marks the card list down, an
 * earlier load's cache serves the items with StandardPriceTagCache tags, and with no earlier load
 * the load fails. tearDown restores the card list and destroys the payment, since both would
 * otherwise carry into the next test.
 */
package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.pricetag.StandardPriceTag;
import com.garbelix.sdk.payment.bean.pricetag.StandardPriceTagCache;
import com.garbelix.standin.PaymentRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCPaymentItemsTest {
    /**
     * Created inside each test so tearDown can destroy it; it stays null when a test fails before
     * creating it.
     */
    private GPCPayment payment;

    @After
    public void tearDown() {
        PaymentRoutes.setCardListDown(false);
        if (payment != null) {
            payment.destroy();
        }
    }

    /**
     * Keeps the last items and exception the listener gave; await waits on the exception, so a
     * callback with a null exception never ends the wait.
     */
    private static final class Loaded implements GPCPayment.GPCPaymentItemsListener {
        final AtomicReference<GPCException> exception = new AtomicReference<>();
        List<GPCGameItem> items;

        @Override
        public void onPaymentItemsLoadFinished(GPCException e, List<GPCGameItem> loaded) {
            items = loaded;
            exception.set(e);
        }

        Loaded await() throws InterruptedException {
            PaymentTestSupport.await(() -> exception.get() != null);
            return this;
        }
    }

    /**
     * A later item with the same id overwrites the earlier one, so duplicated ids would shrink the
     * map and change the size assertions.
     */
    private static Map<Integer, GPCGameItem> byId(List<GPCGameItem> items) {
        Map<Integer, GPCGameItem> map = new HashMap<>();
        for (GPCGameItem item : items) {
            map.put(item.getId(), item);
        }
        return map;
    }

    @Test
    public void loadItemsGivesTheCatalogueWithTheStorePrices() throws Exception {
        Activity activity = PaymentTestSupport.start();
        payment = new GPCPayment(activity);

        Loaded loaded = new Loaded();
        // true means loading has started; the outcome arrives later through the listener.
        assertTrue(payment.loadItems(loaded));
        loaded.await();

        assertTrue(loaded.exception.get().isNone());
        Map<Integer, GPCGameItem> items = byId(loaded.items);
        assertEquals(5, items.size());
        assertEquals("60 Gems", items.get(1001).getTitle());
        assertEquals("$0.99", items.get(1001).getSkuDetails().getPrice());
        assertEquals(990000, items.get(1001).getSkuDetails().getPriceAmountMicros());
        assertEquals("$4.99", items.get(2001).getSkuDetails().getPrice());
        assertEquals("offer-2001", items.get(2001).getSkuDetails().getSubscriptionOfferDetails().get(0).getToken());
        // The store does not sell 1003: the item stays, with its standard price only.
        assertNull(items.get(1003).getSkuDetails());
        assertEquals("$1.99", items.get(1003).getPriceTag().getText());
        assertTrue(items.get(1003).getPriceTag() instanceof StandardPriceTag);
        // The purchase looks its items up where the loading put them.
        assertEquals("330 Gems", payment.itemsCache.findItem("1002").getTitle());
        assertNotNull(payment.itemsCache.findSubscriptionItem("2002"));
    }

    @Test
    public void withoutAUserNothingIsLoaded() throws Exception {
        Activity activity = PaymentTestSupport.start();
        payment = new GPCPayment(activity, AccountTestSupport.GAME_ID, "");

        Loaded loaded = new Loaded();
        // With an empty third constructor argument, loadItems returns false and the listener has
        // already been called, since the error is read below without waiting.
        assertFalse(payment.loadItems(loaded));

        assertEquals("120105", loaded.exception.get().getCode());
        assertNull(loaded.items);
    }

    @Test
    public void theCachedCardListServesWhenTheServerFails() throws Exception {
        Activity activity = PaymentTestSupport.start();
        payment = new GPCPayment(activity);
        Loaded first = new Loaded();
        // This first load fills the cache that the next load falls back on.
        payment.loadItems(first);
        first.await();

        PaymentRoutes.setCardListDown(true);
        Loaded loaded = new Loaded();
        assertTrue(payment.loadItems(loaded));
        loaded.await();

        assertTrue(loaded.exception.get().isNone());
        Map<Integer, GPCGameItem> items = byId(loaded.items);
        assertEquals(5, items.size());
        assertTrue(items.get(1001).getPriceTag() instanceof StandardPriceTagCache);
        assertEquals("$0.99", items.get(1001).getSkuDetails().getPrice());
    }

    @Test
    public void withNeitherServerNorCacheTheLoadFails() throws Exception {
        Activity activity = PaymentTestSupport.start();
        PaymentRoutes.setCardListDown(true);
        // The card list is down before this payment exists, so it has made no earlier load to fall
        // back on.
        payment = new GPCPayment(activity);

        Loaded loaded = new Loaded();
        payment.loadItems(loaded);
        loaded.await();

        assertTrue(loaded.exception.get().isOccurred());
        assertNull(loaded.items);
    }
}
