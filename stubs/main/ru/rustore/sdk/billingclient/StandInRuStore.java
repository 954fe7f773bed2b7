// Stand-in for the RuStore app's side of RuStore billing (not a library class): the products a test configures,
// whether payments are available and the player is signed in, and the player's purchases. It answers unpaid: a
// purchase is paid only when a test's own call approves it (approveNextPurchase) or gives the player one (own).
package ru.rustore.sdk.billingclient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.product.ProductType;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

public final class StandInRuStore {
    /** The error code of a payment of a product the store does not sell. */
    public static final int PRODUCT_NOT_FOUND = 40401;

    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Set<String> approvals = new HashSet<>();
    /** purchase id -> purchase, consumed ones left out */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);
    private static boolean available = true;
    private static boolean authorized = true;

    private StandInRuStore() {
    }

    /** A consumable product; the price is in minor units (15000 is 150.00). */
    public static synchronized void addProduct(String productId, String title, int price, String currency) {
        products.put(productId, new Product(productId, ProductType.CONSUMABLE, title, title,
                String.format(Locale.US, "%d.%02d %s", price / 100, price % 100, currency), price, currency));
    }

    public static synchronized void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static synchronized void setAuthorized(boolean isAuthorized) {
        authorized = isAuthorized;
    }

    /** The player pays the next purchase of the product. */
    public static synchronized void approveNextPurchase(String productId) {
        approvals.add(productId);
    }

    /** Gives the player a purchase of the product made earlier, in that state. */
    public static synchronized Purchase own(String productId, String orderId, String developerPayload, PurchaseState state) {
        return newPurchase(productId, orderId, developerPayload, state);
    }

    /** The player's purchases not used up. */
    public static synchronized List<Purchase> owned() {
        return new ArrayList<>(purchases.values());
    }

    public static synchronized void reset() {
        products.clear();
        approvals.clear();
        purchases.clear();
        available = true;
        authorized = true;
    }

    public static synchronized boolean isAvailable() {
        return available;
    }

    static synchronized boolean isAuthorized() {
        return authorized;
    }

    static synchronized List<Product> products(List<String> productIds) {
        List<Product> found = new ArrayList<>();
        for (String productId : productIds) {
            if (products.containsKey(productId)) {
                found.add(products.get(productId));
            }
        }
        return found;
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases.values());
    }

    static synchronized Purchase purchase(String purchaseId) {
        return purchases.get(purchaseId);
    }

    static synchronized PaymentResult pay(String productId, String orderId, Integer quantity, String developerPayload) {
        if (!products.containsKey(productId)) {
            return new PaymentResult.Failure(null, null, orderId, quantity, productId, false, PRODUCT_NOT_FOUND);
        }
        if (!approvals.remove(productId)) {
            return new PaymentResult.Cancelled();
        }
        return new PaymentResult.Success(newPurchase(productId, orderId, developerPayload, PurchaseState.PAID).getPurchaseId());
    }

    static synchronized boolean confirm(String purchaseId) {
        Purchase purchase = purchases.get(purchaseId);
        if (purchase == null || purchase.getPurchaseState() != PurchaseState.PAID) {
            return false;
        }
        purchases.remove(purchaseId);
        return true;
    }

    private static Purchase newPurchase(String productId, String orderId, String developerPayload, PurchaseState state) {
        Purchase purchase = new Purchase("rustore-purchase-" + next.getAndIncrement(), productId, orderId, developerPayload, state);
        purchases.put(purchase.getPurchaseId(), purchase);
        return purchase;
    }
}
