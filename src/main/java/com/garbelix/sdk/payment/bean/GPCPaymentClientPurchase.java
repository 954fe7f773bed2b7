package com.garbelix.sdk.payment.bean;

import com.android.billingclient.api.Purchase;
import com.garbelix.util.LogUtils;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code GPCPaymentClientPurchase} represents the material from an IAP transaction.
 */
public class GPCPaymentClientPurchase {

    private static final String TAG = "GPCPaymentClientPurchase";

    /**
     * "inapp" sets isConsumable in the JSON and RuStore constructors. The Samsung constructor
     * always uses "inapp" and takes consumability from the store instead.
     */
    private String itemType;
    private String developerPayload;
    private String orderId;
    private String originalJson;
    private String packageName;
    private String purchaseId;
    private String purchaseDate;
    private String sku;
    private List<String> skus;
    private long purchaseTime;
    private String token;
    private String signature;
    private int state;
    private boolean isAutoRenewing;
    private boolean isAcknowledged;
    private boolean isConsumable;

    /**
     * Copy constructor; reads isConsumable from neither source, so a copy always reports false,
     * and skus, purchaseId and purchaseDate are not copied.
     */
    public GPCPaymentClientPurchase(GPCPaymentClientPurchase purchase) throws JSONException {
        // constant props
        itemType = purchase.itemType;

        // props from original json
        originalJson = purchase.getOriginalJson();
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        sku = purchase.getSku();
        purchaseTime = purchase.getPurchaseTime();
        developerPayload = purchase.getDeveloperPayload();
        token = purchase.getToken();
        isAutoRenewing = purchase.isAutoRenewing();

        // props from signature
        signature = purchase.getSignature();

        state = purchase.getState();
        isAcknowledged = purchase.isAcknowledged();
    }

    /**
     * Construct the purchase object from Original Json and signature.
     *
     * @param itemType      purchase item type, "inapp" marks a consumable item
     * @param originalJson  original purchase json, including data such as purchase time..
     * @param signature     signed signature
     */
    public GPCPaymentClientPurchase(String itemType, String originalJson, String signature) {
        // constant props
        this.itemType = itemType;
        // The Google Play constructor does not set this flag: its purchases are never consumable.
        this.isConsumable = "inapp".equals(itemType);

        // props from original json
        this.originalJson = originalJson;

        // props from signature
        this.signature = signature;

        // Any parse failure is logged and leaves fields at their defaults, so unparseable JSON
        // yields a purchase with null or zero fields instead of throwing.
        try {
            // Each key below is read on its own, so one missing key leaves only that field at its
            // default.
            JSONObject jsonObject = new JSONObject(this.originalJson);
            orderId = getStringValue(jsonObject, "orderId");
            packageName = getStringValue(jsonObject, "packageName");
            sku = getStringValue(jsonObject, "productId");
            purchaseTime = getLongValue(jsonObject, "purchaseTime");
            developerPayload = getStringValue(jsonObject, "developerPayload");
            token = getStringValue(jsonObject, "purchaseToken");
            isAutoRenewing = getBooleanValue(jsonObject, "autoRenewing");
            state = getIntValue(jsonObject, "purchaseState");
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }

        // Always true here, whatever the JSON says about acknowledgement.
        isAcknowledged = true;
    }

    /**
     * Construct the purchase object from google purchase.
     *
     * @param itemType    purchase item type
     * @param purchase    google purchase
     */
    public GPCPaymentClientPurchase(String itemType, Purchase purchase) throws JSONException {
        // constant props
        this.itemType = itemType;

        // props from original json
        this.originalJson = purchase.getOriginalJson();
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        // Only the first product becomes sku; for a multi-product purchase the full list stays in
        // skus, which is null when there are no products.
        if (purchase.getProducts() != null && purchase.getProducts().size() != 0) {
            sku = purchase.getProducts().get(0);
            this.skus = purchase.getProducts();
        }

        purchaseTime = purchase.getPurchaseTime();
        developerPayload = purchase.getDeveloperPayload();
        token = purchase.getPurchaseToken();
        isAutoRenewing = purchase.isAutoRenewing();

        // props from signature
        signature = purchase.getSignature();

        state = purchase.getPurchaseState();
        isAcknowledged = purchase.isAcknowledged();
    }

    /**
     * Construct the purchase object from a RuStore purchase: the purchase id is its token, the gateway's order its
     * order id. A paid purchase not confirmed yet is not acknowledged; one in another state waits for its payment
     * (pending).
     *
     * @param itemType    purchase item type, "inapp" marks a consumable item
     * @param purchase    RuStore purchase
     */
    public GPCPaymentClientPurchase(String itemType, ru.rustore.sdk.billingclient.model.purchase.Purchase purchase) throws JSONException {
        this.itemType = itemType;
        this.isConsumable = "inapp".equals(itemType);
        // RuStore has no separate token, so the purchase id is stored both as purchaseId and as
        // token.
        purchaseId = purchase.getPurchaseId();
        token = purchase.getPurchaseId();
        sku = purchase.getProductId();
        orderId = purchase.getOrderId();
        developerPayload = purchase.getDeveloperPayload();
        // RuStore states are mapped onto the Play Billing constants, so state and isPending read
        // the same way for every store.
        boolean paid = purchase.getPurchaseState() == PurchaseState.PAID || purchase.getPurchaseState() == PurchaseState.CONFIRMED;
        state = paid ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING;
        isAcknowledged = purchase.getPurchaseState() == PurchaseState.CONFIRMED;
        // No signature comes with a RuStore purchase.
        signature = "";
        // Built here because RuStore gives no JSON; this is what getOriginalJson returns. In
        // org.json, a null value removes the key, so a null developer payload leaves
        // "developerPayload" out. purchaseState holds the RuStore state as text.
        originalJson = new JSONObject()
                .put("purchaseId", purchaseId)
                .put("productId", sku)
                .put("orderId", orderId)
                .put("developerPayload", developerPayload)
                .put("purchaseState", String.valueOf(purchase.getPurchaseState()))
                .toString();
    }

    /**
     * Construct the purchase object from a Samsung purchase just paid.
     */
    public GPCPaymentClientPurchase(PurchaseVo purchase) {
        // A newly paid purchase and an owned one go through the same constructor, so they come out
        // alike.
        this(purchase.getItemId(), purchase.getPurchaseId(), purchase.getPassThroughParam(), purchase.getIsConsumable(),
                purchase.getJsonString());
    }

    /**
     * Construct the purchase object from a Samsung purchase the player owns.
     */
    public GPCPaymentClientPurchase(OwnedProductVo purchase) {
        this(purchase.getItemId(), purchase.getPurchaseId(), purchase.getPassThroughParam(), purchase.getIsConsumable(),
                purchase.getJsonString());
    }

    /**
     * A Samsung purchase: paid, not consumed yet; the purchase id is its token, the pass-through parameter (the
     * gateway's order number) its order id and developer payload.
     */
    private GPCPaymentClientPurchase(String itemId, String purchaseId, String passThroughParam, boolean isConsumable, String json) {
        // Always "inapp" for Samsung; consumability comes from the store's flag, not from the
        // type.
        this.itemType = "inapp";
        this.isConsumable = isConsumable;
        this.purchaseId = purchaseId;
        token = purchaseId;
        sku = itemId;
        orderId = passThroughParam;
        developerPayload = passThroughParam;
        // Always PURCHASED and never acknowledged, whatever the Samsung JSON holds.
        state = Purchase.PurchaseState.PURCHASED;
        isAcknowledged = false;
        signature = "";
        originalJson = json;
    }

    /**
     * Missing or mistyped keys give empty string, not null, so callers need not null-check these
     * fields after JSON parsing.
     */
    private String getStringValue(JSONObject jsonObject, String key) {
        String value = "";
        try {
            // getString turns a number into text, so an orderId of 123 reads as "123".
            value = jsonObject.getString(key);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return value;
    }

    /**
     * Defaults to 0 when the key is missing, e.g. an absent purchaseTime reads as 0.
     */
    private long getLongValue(JSONObject jsonObject, String key) {
        long value = 0;
        try {
            // getLong also converts: a "purchaseTime" of "42" as text reads as 42, and a
            // fractional number is cut to its whole part.
            value = jsonObject.getLong(key);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return value;
    }

    private boolean getBooleanValue(JSONObject jsonObject, String key) {
        boolean value = false;
        try {
            // Accepts the strings "true" and "false" as well; a missing "autoRenewing" reads as
            // false.
            value = jsonObject.getBoolean(key);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return value;
    }

    /**
     * A missing purchaseState reads as 0, which may coincide with a real state constant.
     */
    private int getIntValue(JSONObject jsonObject, String key) {
        int value = 0;
        try {
            value = jsonObject.getInt(key);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return value;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getItemType() {
        return itemType;
    }

    /**
     * @see Purchase#getPackageName()
     */
    public String getPackageName() {
        // Null for RuStore and Samsung purchases, whose constructors do not set it.
        return packageName;
    }

    /**
     * Never assigned by any constructor, so this is always null.
     */
    public String getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * Set only by the RuStore and Samsung constructors; null for Play purchases.
     */
    public String getPurchaseId() {
        return purchaseId;
    }

    /**
     * One SKU per purchase.
     */
    public String getSku() {
        return sku;
    }

    /**
     * This may have multiple SKUs.
     *
     * @return The SKUs that were purchased in this order.
     * @see Purchase#getProducts()
     */
    public List<String> getSkus() {
        return skus;
    }

    /**
     * @see Purchase#getPurchaseTime()
     */
    public long getPurchaseTime() {
        // 0 for RuStore and Samsung purchases, whose constructors do not set it.
        return purchaseTime;
    }

    /**
     * The Play purchase token; for RuStore and Samsung purchases this is the purchase id.
     */
    public String getToken() {
        return token;
    }

    /**
     * Only Play purchases carry a real signature; the RuStore and Samsung constructors set "".
     */
    public String getSignature() {
        return signature;
    }

    public int getState() {
        return state;
    }

    public boolean isAutoRenewing() {
        return isAutoRenewing;
    }

    public boolean isAcknowledged() {
        return isAcknowledged;
    }

    public boolean isPending() {
        // Compares against the billing library constant, so for JSON-built purchases it depends on
        // purchaseState sharing those values.
        return state == Purchase.PurchaseState.PENDING;
    }

    public boolean isConsumable() {
        return isConsumable;
    }

    /**
     * The JSON and RuStore constructors leave skus null, and this is the only way to fill it
     * afterwards.
     */
    public void setSkus(List<String> skus) {
        this.skus = skus;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType
            + "):" + originalJson;
    }

}
