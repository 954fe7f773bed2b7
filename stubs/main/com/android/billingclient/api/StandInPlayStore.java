// Stand-in for the Play Store's side of Google Play Billing (not a library class): the products a test or the start
// configures and the purchases the player owns. It answers unpaid: a purchase is made only when a test's own call
// approves it (approveNextPurchase) or gives the player one (own), and a pending one is paid only by payPending.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInPlayStore {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    /** product id -> the purchase state the next purchase of it ends in */
    private static final Map<String, Integer> approvals = new LinkedHashMap<>();
    /** purchase token -> purchase still owned (not consumed) */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, String> ownedTypes = new LinkedHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);

    private StandInPlayStore() {
    }

    public static synchronized void addInAppProduct(String productId, String name, long priceAmountMicros, String currency) {
        products.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, name, name,
                new ProductDetails.OneTimePurchaseOfferDetails(format(priceAmountMicros, currency), priceAmountMicros, currency), null));
    }

    /**
     * A subscription with one base offer that renews every billing period (e.g. "P1M").
     */
    public static synchronized void addSubscription(String productId, String name, long priceAmountMicros, String currency,
                                                    String billingPeriod) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(billingPeriod, format(priceAmountMicros, currency),
                priceAmountMicros, currency, 0, ProductDetails.RecurrenceMode.INFINITE_RECURRING);
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(new ArrayList<String>(),
                "offer-" + productId, new ProductDetails.PricingPhases(Collections.singletonList(phase)));
        products.put(productId, new ProductDetails(productId, BillingClient.ProductType.SUBS, name, name, null,
                Collections.singletonList(offer)));
    }

    /**
     * The player pays the next purchase of the product: it ends PURCHASED, or PENDING (paid later).
     */
    public static synchronized void approveNextPurchase(String productId, int purchaseState) {
        approvals.put(productId, purchaseState);
    }

    /**
     * Gives the player a purchase of the product bought earlier (e.g. in a run that ended before it was delivered).
     */
    public static synchronized Purchase own(String packageName, String productId, int purchaseState, String accountId) {
        return newPurchase(packageName, products.get(productId), purchaseState, accountId, "");
    }

    /**
     * The player pays the pending purchases (e.g. in cash at a shop): they are PURCHASED from now on.
     */
    public static synchronized void payPending() {
        try {
            for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
                Purchase purchase = entry.getValue();
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("purchaseState", Purchase.PurchaseState.PURCHASED);
                    entry.setValue(new Purchase(json.toString(), purchase.getSignature()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The purchases the player owns, of every type.
     */
    public static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }

    public static synchronized void reset() {
        products.clear();
        approvals.clear();
        owned.clear();
        ownedTypes.clear();
    }

    static synchronized ProductDetails product(String productId) {
        return products.get(productId);
    }

    static synchronized BillingResult purchase(String packageName, ProductDetails product, String accountId, String profileId,
                                               List<Purchase> purchases) {
        if (BillingClient.ProductType.INAPP.equals(product.getProductType())) {
            for (Purchase purchase : owned.values()) {
                if (purchase.getProducts().contains(product.getProductId())) {
                    return result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "item already owned");
                }
            }
        }
        Integer state = approvals.remove(product.getProductId());
        if (state == null) {
            return result(BillingClient.BillingResponseCode.USER_CANCELED, "unpaid");
        }
        purchases.add(newPurchase(packageName, product, state, accountId, profileId));
        return result(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized boolean acknowledge(String token) {
        Purchase purchase = owned.get(token);
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
            owned.put(token, new Purchase(json.toString(), purchase.getSignature()));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A consumed purchase is no longer owned; a pending one cannot be consumed.
     */
    static synchronized boolean consume(String token) {
        Purchase purchase = owned.get(token);
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        owned.remove(token);
        ownedTypes.remove(token);
        return true;
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (ownedTypes.get(entry.getKey()).equals(productType)) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    private static Purchase newPurchase(String packageName, ProductDetails product, int state, String accountId,
                                        String profileId) {
        long n = next.getAndIncrement();
        String token = "stand-in-token-" + n;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STAND-IN-" + n)
                    .put("packageName", packageName)
                    .put("productId", product.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", accountId == null ? "" : accountId)
                    .put("obfuscatedProfileId", profileId == null ? "" : profileId)
                    .put("acknowledged", false)
                    .put("autoRenewing", BillingClient.ProductType.SUBS.equals(product.getProductType()));
            // An empty signature: nothing is signed here, unlike the Play Store, which signs each
            // purchase's JSON for the app to verify.
            Purchase purchase = new Purchase(json.toString(), "");
            owned.put(token, purchase);
            ownedTypes.put(token, product.getProductType());
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String format(long priceAmountMicros, String currency) {
        // US style whatever the device's locale, unlike the Play Store, which formats for the
        // player: 1990000 micros in USD gives "$1.99".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(priceAmountMicros / 1000000.0);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
