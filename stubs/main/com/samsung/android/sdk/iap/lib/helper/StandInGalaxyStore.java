// Stand-in for the Galaxy Store's side of Samsung IAP (not a library class): the items a test configures and the
// player's purchases. It answers unpaid: a payment is made only when a test's own call approves it
// (approveNextPurchase) or gives the player a purchase (own).
package com.samsung.android.sdk.iap.lib.helper;

import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInGalaxyStore {
    /** The player left the payment screen unpaid. */
    public static final int PAYMENT_IS_CANCELED = 1;
    /** The store's code of a request it could not do. */
    public static final int ERROR_COMMON = -1002;
    /** The store sells no item of that id. */
    public static final int PRODUCT_DOES_NOT_EXIST = -1005;

    private static final Map<String, JSONObject> items = new LinkedHashMap<>();
    private static final Set<String> approvals = new HashSet<>();
    /** purchase id -> purchase not consumed */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);

    private StandInGalaxyStore() {
    }

    public static synchronized void addItem(String itemId, String name, double price, String currencyCode, boolean consumable) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        try {
            // Every item is of type "item", unlike the Galaxy Store, which also sells
            // subscriptions; so owned "subscription" products are never found here.
            items.put(itemId, new JSONObject().put("mItemId", itemId).put("mItemName", name).put("mItemDesc", name)
                    .put("mItemPrice", price).put("mItemPriceString", format.format(price)).put("mCurrencyCode", currencyCode)
                    .put("mType", "item").put("mConsumableYN", consumable ? "Y" : "N"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player pays the next payment of the item. */
    public static synchronized void approveNextPurchase(String itemId) {
        approvals.add(itemId);
    }

    /** Gives the player a purchase of the item made earlier (its pass-through parameter as the app gave it). */
    public static synchronized String own(String itemId, String passThroughParam) {
        return newPurchase(itemId, passThroughParam).getPurchaseId();
    }

    /** The ids of the items of the player's purchases not consumed. */
    public static synchronized List<String> ownedItems() {
        List<String> ids = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            ids.add(purchase.optString("mItemId"));
        }
        return ids;
    }

    public static synchronized void reset() {
        items.clear();
        approvals.clear();
        owned.clear();
    }

    static synchronized boolean sells(String itemId) {
        return items.containsKey(itemId);
    }

    static synchronized boolean takeApproval(String itemId) {
        return approvals.remove(itemId);
    }

    static synchronized ArrayList<ProductVo> products(String itemIds) {
        ArrayList<ProductVo> found = new ArrayList<>();
        for (Map.Entry<String, JSONObject> item : items.entrySet()) {
            if (itemIds.isEmpty() || ("," + itemIds + ",").contains("," + item.getKey() + ",")) {
                found.add(new ProductVo(item.getValue().toString()));
            }
        }
        return found;
    }

    static synchronized ArrayList<OwnedProductVo> owned(String productType) {
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if ("all".equals(productType) || purchase.optString("mType").equals(productType)) {
                list.add(new OwnedProductVo(purchase.toString()));
            }
        }
        return list;
    }

    static synchronized PurchaseVo newPurchase(String itemId, String passThroughParam) {
        try {
            JSONObject purchase = new JSONObject(items.get(itemId).toString())
                    .put("mPurchaseId", "samsung-purchase-" + next.getAndIncrement())
                    .put("mPurchaseDate", System.currentTimeMillis())
                    .put("mPassThroughParam", passThroughParam == null ? "" : passThroughParam);
            owned.put(purchase.getString("mPurchaseId"), purchase);
            return new PurchaseVo(purchase.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A consumable purchase owned is used up; a non-consumable one stays. */
    static synchronized boolean consume(String purchaseId) {
        JSONObject purchase = owned.get(purchaseId);
        if (purchase == null || !"Y".equals(purchase.optString("mConsumableYN"))) {
            return false;
        }
        owned.remove(purchaseId);
        return true;
    }
}
