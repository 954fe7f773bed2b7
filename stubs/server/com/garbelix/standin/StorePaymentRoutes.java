// Stand-in server paths for the payment gateway's delivery of the purchases of the other stores: Samsung and RuStore
// purchases (made for an order of the gateway, PaymentRoutes' samsung/rustore "app/create") and Amazon receipts. A
// purchase is delivered once, to the user who sent it first; the deliveries are kept in memory.
package com.garbelix.standin;

import com.garbelix.standin.StandInServer.Reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StorePaymentRoutes {
    /** The in-app cards of the card list that PaymentRoutes serves. */
    private static final Set<String> CARD_IDS = new HashSet<>(Arrays.asList("1001", "1002", "1003"));

    /** {store, purchase key, user id, product id}, oldest first */
    private static final List<String[]> deliveries = new CopyOnWriteArrayList<>();

    static void register() {
        gateway("/pay/gateway/samsung/app/notify", StorePaymentRoutes::samsungNotify);
        gateway("/pay/gateway/rustore/app/notify", StorePaymentRoutes::rustoreNotify);
        gateway("/pay/gateway/amazon/app/notify", StorePaymentRoutes::amazonNotify);
    }

    /** The products of the store ("samsung", "rustore", "amazon") delivered to the user so far, oldest first. */
    public static List<String> delivered(String store, String userId) {
        List<String> products = new ArrayList<>();
        for (String[] delivery : deliveries) {
            if (delivery[0].equals(store) && delivery[2].equals(userId)) {
                products.add(delivery[3]);
            }
        }
        return products;
    }

    public static void reset() {
        deliveries.clear();
    }

    private interface Call {
        Reply answer(Map<String, String> fields) throws Exception;
    }

    /** A path of the API gateway (its checks first): the fields are those of the query and the form. */
    private static void gateway(String path, Call call) {
        StandInServer.route(path, AppConfigRoutes.gateway(request -> {
            if (!request.path.equals(path)) {
                return Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
            }
            Map<String, String> fields = new HashMap<>(request.query);
            fields.putAll(request.form());
            return call.answer(fields);
        }));
    }

    /**
     * A Samsung purchase (signed_data: the store's JSON of it) carries the gateway's order number it was paid for as
     * its pass-through parameter, which must be the order sent (transaction_id).
     */
    private static Reply samsungNotify(Map<String, String> fields) throws JSONException {
        JSONObject purchase = purchase(fields);
        if (purchase == null) {
            return error(PaymentRoutes.CODE_BAD_REQUEST, "user_id, game_id and a purchase are needed");
        }
        String orderNumber = purchase.optString("mPassThroughParam");
        if (orderNumber.isEmpty() || !orderNumber.equals(fields.get("transaction_id"))) {
            return error(PaymentRoutes.CODE_BAD_REQUEST, "the purchase is not of the order " + fields.get("transaction_id"));
        }
        return deliver("samsung", purchase.optString("mPurchaseId"), fields.get("user_id"), purchase.optString("mItemId"), orderNumber);
    }

    /**
     * A RuStore purchase (signed_data) must be paid, for an order of the gateway, and of the user (its developer
     * payload is the user's account).
     */
    private static Reply rustoreNotify(Map<String, String> fields) throws JSONException {
        JSONObject purchase = purchase(fields);
        if (purchase == null || empty(purchase.optString("orderId"))) {
            return error(PaymentRoutes.CODE_BAD_REQUEST, "user_id, game_id and a purchase of an order are needed");
        }
        String state = purchase.optString("purchaseState");
        if (!"PAID".equals(state) && !"CONFIRMED".equals(state)) {
            return error(PaymentRoutes.CODE_NOT_PAID, "the purchase is not paid");
        }
        String accountId = purchase.optString("developerPayload");
        if (!empty(accountId) && !accountId.equals(fields.get("user_id"))) {
            return error(PaymentRoutes.CODE_OTHER_USER, "the purchase is another user's");
        }
        return deliver("rustore", purchase.optString("purchaseId"), fields.get("user_id"), purchase.optString("productId"),
                purchase.optString("orderId"));
    }

    /**
     * An Amazon receipt of the Amazon user, with the game's payload (its game_id must be the game's): the item is
     * delivered ("fulfilled").
     */
    private static Reply amazonNotify(Map<String, String> fields) throws JSONException {
        if (empty(fields.get("receipt_id")) || empty(fields.get("amazon_user_id")) || empty(fields.get("user_id"))
                || empty(fields.get("game_id"))) {
            return error(PaymentRoutes.CODE_BAD_REQUEST, "receipt_id, amazon_user_id, user_id and game_id are needed");
        }
        JSONObject payload;
        try {
            payload = new JSONObject(fields.getOrDefault("payload", ""));
        } catch (JSONException e) {
            return error(PaymentRoutes.CODE_BAD_REQUEST, "payload is not JSON");
        }
        if (!fields.get("game_id").equals(payload.optString("game_id"))) {
            return error(PaymentRoutes.CODE_BAD_REQUEST, "the payload is of the game " + payload.optString("game_id"));
        }
        return deliver("amazon", fields.get("receipt_id"), fields.get("user_id"),
                fields.get("product_id"), fields.get("receipt_id"));
    }

    /** Parses signed_data; null when the ids or the purchase are missing. */
    private static JSONObject purchase(Map<String, String> fields) {
        if (empty(fields.get("user_id")) || empty(fields.get("game_id"))) {
            return null;
        }
        try {
            return new JSONObject(fields.getOrDefault("signed_data", ""));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Delivers the product of the purchase (key) to the user once; sent again by the same user it answers as before.
     */
    private static Reply deliver(String store, String key, String userId, String productId, String orderId) throws JSONException {
        if (empty(key)) {
            return error(PaymentRoutes.CODE_BAD_REQUEST, "the purchase has no id");
        }
        if (!CARD_IDS.contains(productId)) {
            return error(PaymentRoutes.CODE_UNKNOWN_PRODUCT, "the game sells no " + productId);
        }
        synchronized (deliveries) {
            String[] before = null;
            for (String[] delivery : deliveries) {
                if (delivery[0].equals(store) && delivery[1].equals(key)) {
                    before = delivery;
                }
            }
            if (before != null && !before[2].equals(userId)) {
                return error(PaymentRoutes.CODE_OTHER_USER, "the purchase is another user's");
            }
            if (before == null) {
                deliveries.add(new String[]{store, key, userId, productId});
            }
        }
        return Reply.envelope(0, "", new JSONObject().put("u_id", userId).put("order_id", orderId).put("fulfilled", true).toString());
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static Reply error(int code, String message) {
        return Reply.envelope(code, message, null);
    }
}
