// Stand-in server paths for the payment: the payment hub (card list, user limits, anti-addiction) and the payment
// gateway (orders of the Alipay, WeChat, Samsung and RuStore channels, QR code orders and the wait for their payment,
// the delivery of Google Play purchases and subscriptions, the subscription checks, the notify of a build under
// review). The card list and the limits come from data held here; orders, deliveries and subscriptions are kept in
// memory. Nothing is paid or delivered unless the request shows a paid purchase, or a test's own call (markPaid)
// says the player paid.
package com.garbelix.standin;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRoutes {
    /** A field is missing or wrong. */
    static final int CODE_BAD_REQUEST = 10001;
    /** The purchase is not paid. */
    static final int CODE_NOT_PAID = 12101;
    /** The purchase is of a product the game does not sell. */
    static final int CODE_UNKNOWN_PRODUCT = 12102;
    /** The purchase belongs to another user. */
    static final int CODE_OTHER_USER = 12103;
    /** The card list cannot be had. */
    static final int CODE_SERVER_ERROR = 500;

    /** Purchase states as the store writes them in a purchase's data. */
    private static final int PURCHASED = 1;
    private static final long SUBSCRIPTION_SECONDS = 30L * 24 * 3600;

    /** The limit types of the hub: the user, the user's monthly quota, the device. */
    public static final int LIMIT_USER = 10;
    public static final int LIMIT_QUOTA = 11;
    public static final int LIMIT_DEVICE = 20;

    /** The card list and the subscription card list that every game gets. */
    private static final String CARDS = "["
            + "{\"id\":1001,\"title\":\"60 Gems\",\"category\":1,\"price_cfg\":{\"USD\":0.99,\"EUR\":0.99,\"JPY\":160}},"
            + "{\"id\":1002,\"title\":\"330 Gems\",\"category\":1,\"price_cfg\":{\"USD\":4.99,\"EUR\":4.99,\"JPY\":800}},"
            + "{\"id\":1003,\"title\":\"Repayment Pack\",\"category\":11,\"price_cfg\":{\"USD\":1.99}}]";
    private static final String SUB_CARDS = "["
            + "{\"id\":2001,\"title\":\"Monthly Card\",\"category\":3,\"price_cfg\":{\"USD\":4.99}},"
            + "{\"id\":2002,\"title\":\"Premium Monthly Card\",\"category\":3,\"price_cfg\":{\"USD\":9.99}}]";

    private static volatile boolean cardListDown;
    /** user id -> limits held for the user: {type, limit (0/1), message} */
    private static final Map<String, List<Object[]>> heldLimits = new ConcurrentHashMap<>();
    /** purchase token -> {user id, product id, USD price, epoch ms} */
    private static final Map<String, Object[]> deliveries = new ConcurrentHashMap<>();
    /** purchase token -> {user id, product id, expires at (epoch s), payload} */
    private static final Map<String, Object[]> subscriptions = new ConcurrentHashMap<>();
    /** order number -> paid */
    private static final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private static final AtomicLong nextOrder = new AtomicLong(1);

    static void register() {
        hub("/pay/hub/get_card_list", PaymentRoutes::cardList);
        hub("/pay/hub/get_user_limit", PaymentRoutes::userLimit);
        hub("/pay/hub/anti_addiction", PaymentRoutes::antiAddiction);
        hub("/pay/gateway/alipay/app/create", PaymentRoutes::alipayOrder);
        hub("/pay/gateway/wechat/app/create", PaymentRoutes::weChatOrder);
        hub("/pay/gateway/samsung/app/create", (fields, request) -> serialOrder(fields, "item_id", "SAM", "sn"));
        hub("/pay/gateway/rustore/app/create", (fields, request) -> serialOrder(fields, "product_id", "RUS", "order_id"));
        hub("/pay/gateway/alipay/qrpay/create", PaymentRoutes::qrOrder);
        hub("/pay/gateway/wechat/qrpay/create", PaymentRoutes::qrOrder);
        hub("/pay/gateway/alipay/qrpay/waiting_for_pay", PaymentRoutes::waitingForPay);
        hub("/pay/gateway/wechat/qrpay/waiting_for_pay", PaymentRoutes::waitingForPay);
        hub("/pay/gateway/android/app/notify", (fields, request) -> deliver(fields, false));
        hub("/pay/gateway/android/sub/notify", (fields, request) -> deliver(fields, true));
        hub("/pay/gateway/android/sub/check_subscription", PaymentRoutes::checkSubscription);
        hub("/pay/gateway/trade/app/is_subscription_available", PaymentRoutes::subscriptionAvailable);
        hub("/pay/gateway/approval/app/notify", PaymentRoutes::approvalNotify);
    }

    // ---- what a test holds or does ----

    /** While down, the card list answers a server error. */
    public static void setCardListDown(boolean down) {
        cardListDown = down;
    }

    /** A limit the hub holds for the user (LIMIT_USER, LIMIT_DEVICE...). */
    public static void holdLimit(String userId, int type, boolean limit, String message) {
        heldLimits.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>()).add(new Object[]{type, limit, message});
    }

    /** The player paid the QR code order. */
    public static void markPaid(String orderNumber) {
        synchronized (orders) {
            orders.replace(orderNumber, true);
            orders.notifyAll();
        }
    }

    /** The products delivered to the user so far, oldest first. */
    public static List<String> delivered(String userId) {
        List<Object[]> list = new ArrayList<>(deliveries.values());
        list.sort((a, b) -> Long.compare((Long) a[3], (Long) b[3]));
        List<String> products = new ArrayList<>();
        for (Object[] delivery : list) {
            if (delivery[0].equals(userId)) {
                products.add((String) delivery[1]);
            }
        }
        return products;
    }

    public static void reset() {
        cardListDown = false;
        heldLimits.clear();
        deliveries.clear();
        subscriptions.clear();
        orders.clear();
    }

    private interface HubCall {
        Reply answer(Map<String, String> fields, Request request) throws Exception;
    }

    /**
     * A path of the API gateway (its checks first), matched exactly: the fields are those of the query and the form.
     */
    private static void hub(String path, HubCall call) {
        StandInServer.route(path, AppConfigRoutes.gateway(request -> {
            if (!request.path.equals(path)) {
                return Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
            }
            Map<String, String> fields = new HashMap<>(request.query);
            fields.putAll(request.form());
            return call.answer(fields, request);
        }));
    }

    // ---- the hub ----

    /** The card lists, with an ETag: the same content asked with its ETag answers 304. */
    private static Reply cardList(Map<String, String> fields, Request request) throws JSONException {
        if (cardListDown) {
            return Reply.json(500, "{\"error\":{\"code\":" + CODE_SERVER_ERROR + ",\"message\":\"card list unavailable\"},\"data\":null}");
        }
        if (empty(fields.get("user_id")) || empty(fields.get("game_id")) || empty(fields.get("pay_method"))) {
            return error(CODE_BAD_REQUEST, "user_id, game_id and pay_method are needed");
        }
        String data = new JSONObject().put("card_list", new JSONArray(CARDS)).put("sub_card_list", new JSONArray(SUB_CARDS)).toString();
        String eTag = "\"" + digest("MD5", data) + "\"";
        if (eTag.equals(request.headers.get("if-none-match"))) {
            return Reply.of(304, "application/json", new byte[0]).header("ETag", eTag);
        }
        return Reply.envelope(0, "", data).header("ETag", eTag);
    }

    /**
     * The limits held for the user, and with anti-addiction on, whether the month's purchases plus the card asked
     * for (pc_id) pass the monthly quota (anti_addiction_pcq, USD).
     */
    private static Reply userLimit(Map<String, String> fields, Request request) throws JSONException {
        String userId = fields.get("user_id");
        if (empty(userId) || empty(fields.get("g_id"))) {
            return error(CODE_BAD_REQUEST, "user_id and g_id are needed");
        }
        JSONArray limits = new JSONArray();
        for (Object[] held : heldLimits.getOrDefault(userId, new ArrayList<>())) {
            limits.put(new JSONObject().put("type", held[0]).put("limit", held[1]).put("message", held[2]));
        }
        if ("1".equals(fields.get("anti_addiction_enabled")) && !empty(fields.get("anti_addiction_pcq"))) {
            double quota = Double.parseDouble(fields.get("anti_addiction_pcq"));
            double spent = spentThisMonth(userId);
            double price = empty(fields.get("pc_id")) ? 0 : price(fields.get("pc_id"), "USD");
            boolean limit = spent + price > quota;
            limits.put(new JSONObject().put("type", LIMIT_QUOTA).put("limit", limit)
                    .put("message", limit ? String.format(Locale.US, "Monthly quota %.2f reached (spent %.2f).", quota, spent) : ""));
        }
        return ok(limits);
    }

    /** Whether the card asked for (pc_id, in the currency asked) passes one of the quotas given. */
    private static Reply antiAddiction(Map<String, String> fields, Request request) throws JSONException {
        if (empty(fields.get("sso_token")) || empty(fields.get("pc_id"))) {
            return error(CODE_BAD_REQUEST, "sso_token and pc_id are needed");
        }
        String currency = empty(fields.get("currency")) ? "USD" : fields.get("currency");
        double price = price(fields.get("pc_id"), currency);
        if (price < 0) {
            return error(CODE_UNKNOWN_PRODUCT, "no price of " + fields.get("pc_id") + " in " + currency);
        }
        String restrictedBy = "";
        for (String quota : new String[]{"single_quota", "daily_quota", "monthly_quota"}) {
            if (!empty(fields.get(quota)) && price > Double.parseDouble(fields.get(quota))) {
                restrictedBy = quota;
                break;
            }
        }
        return ok(new JSONObject().put("restricted", !restrictedBy.isEmpty())
                .put("message", restrictedBy.isEmpty() ? "" : "The purchase passes the " + restrictedBy.replace('_', ' ') + "."));
    }

    // ---- orders ----

    private static Reply alipayOrder(Map<String, String> fields, Request request) throws Exception {
        Reply bad = checkOrder(fields, "item_id");
        if (bad != null) {
            return bad;
        }
        String orderNo = newOrder("ALI");
        String orderInfo = request.headers.getOrDefault("orderinfo", "");
        String sign = Base64.getEncoder().encodeToString(digestBytes("SHA-256", orderNo + "&" + orderInfo + "&" + fields.get("user_id")));
        return ok(new JSONObject().put("orderNo", orderNo).put("sign", sign).put("orderInfo", orderInfo)
                .put("notifyUrl", StandInServer.BASE_URL + "/pay/gateway/alipay/notify"));
    }

    private static Reply weChatOrder(Map<String, String> fields, Request request) throws Exception {
        Reply bad = checkOrder(fields, "item_id");
        if (bad != null) {
            return bad;
        }
        String orderNo = newOrder("WX");
        return ok(new JSONObject().put("prepay_id", orderNo).put("item_id", fields.get("item_id"))
                .put("item_name", fields.getOrDefault("item_name", "")).put("quantity", fields.getOrDefault("quantity", "1"))
                .put("sign", digest("MD5", orderNo + "&" + fields.get("user_id"))));
    }

    private static Reply serialOrder(Map<String, String> fields, String itemField, String prefix, String numberField) throws JSONException {
        Reply bad = checkOrder(fields, itemField);
        if (bad != null) {
            return bad;
        }
        return ok(new JSONObject().put(numberField, newOrder(prefix)));
    }

    private static Reply qrOrder(Map<String, String> fields, Request request) throws JSONException {
        Reply bad = checkOrder(fields, "pc_id");
        if (bad != null) {
            return bad;
        }
        String sn = newOrder("QR");
        return ok(new JSONObject().put("sn", sn).put("code_url", StandInServer.BASE_URL + "/pay/gateway/qr/" + sn));
    }

    /**
     * Waits for the order to be paid, up to "timeout" seconds less half a second, so that the answer comes within the
     * caller's own wait (the SDK reads the answer for exactly that long).
     */
    private static Reply waitingForPay(Map<String, String> fields, Request request) throws Exception {
        String sn = fields.get("sn");
        if (empty(sn) || !orders.containsKey(sn)) {
            return error(CODE_BAD_REQUEST, "unknown sn");
        }
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(fields.getOrDefault("timeout", "0")) - 500;
        synchronized (orders) {
            while (!orders.get(sn) && System.currentTimeMillis() < end) {
                orders.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return ok(new JSONObject().put("state", orders.get(sn) ? "paid" : "unpaid"));
        }
    }

    private static Reply checkOrder(Map<String, String> fields, String itemField) {
        if (empty(fields.get("user_id")) || empty(fields.get("game_id"))) {
            return error(CODE_BAD_REQUEST, "user_id and game_id are needed");
        }
        if (price(fields.get(itemField), "USD") < 0) {
            return error(CODE_UNKNOWN_PRODUCT, "unknown item " + fields.get(itemField));
        }
        return null;
    }

    private static String newOrder(String prefix) {
        String orderNo = prefix + System.currentTimeMillis() + nextOrder.getAndIncrement();
        orders.put(orderNo, false);
        return orderNo;
    }

    // ---- deliveries and subscriptions ----

    /**
     * Checks a store purchase (signed_data) before it delivers it: paid, of a product the game sells in that list,
     * of this user (the obfuscated account id the store keeps). A purchase is delivered once; sent again it answers
     * as before.
     */
    private static Reply deliver(Map<String, String> fields, boolean subscription) throws JSONException {
        String userId = fields.get("user_id");
        JSONObject purchase;
        try {
            purchase = new JSONObject(fields.getOrDefault("signed_data", ""));
        } catch (JSONException e) {
            return error(CODE_BAD_REQUEST, "signed_data is not a purchase");
        }
        String token = purchase.optString("purchaseToken");
        String productId = purchase.optString("productId");
        if (empty(userId) || empty(fields.get("game_id")) || empty(token)) {
            return error(CODE_BAD_REQUEST, "user_id, game_id and a purchase token are needed");
        }
        if (purchase.optInt("purchaseState") != PURCHASED) {
            return error(CODE_NOT_PAID, "the purchase is not paid");
        }
        if (price(subscription ? SUB_CARDS : CARDS, productId, "USD") < 0) {
            return error(CODE_UNKNOWN_PRODUCT, "the game sells no " + productId);
        }
        String accountId = purchase.optString("obfuscatedAccountId");
        Object[] before = (subscription ? subscriptions : deliveries).get(token);
        if ((!empty(accountId) && !accountId.equals(userId)) || (before != null && !before[0].equals(userId))) {
            return error(CODE_OTHER_USER, "the purchase is another user's");
        }
        if (before == null) {
            if (subscription) {
                subscriptions.put(token, new Object[]{userId, productId,
                        System.currentTimeMillis() / 1000 + SUBSCRIPTION_SECONDS, fields.getOrDefault("payload", "")});
            } else {
                deliveries.put(token, new Object[]{userId, productId, price(CARDS, productId, "USD"), System.currentTimeMillis()});
            }
        }
        return ok(new JSONObject().put("u_id", userId).put("order_id", purchase.optString("orderId")));
    }

    /**
     * Whether the user may subscribe to product_id: the subscription the user holds is one delivered here whose
     * purchase the store still owns (receipt_data). Holding product_id itself, the user should keep paying it.
     */
    private static Reply checkSubscription(Map<String, String> fields, Request request) throws JSONException {
        String userId = fields.get("user_id");
        String productId = fields.get("product_id");
        if (empty(userId) || price(SUB_CARDS, productId, "USD") < 0) {
            return error(CODE_BAD_REQUEST, "user_id and a subscription product_id are needed");
        }
        JSONArray receipts = new JSONArray(fields.getOrDefault("receipt_data", "[]"));
        Object[] held = null;
        for (int i = 0; i < receipts.length(); i++) {
            Object[] subscription = subscriptions.get(receipts.getJSONObject(i).optString("purchaseToken"));
            if (subscription != null && subscription[0].equals(userId) && (Long) subscription[2] > System.currentTimeMillis() / 1000) {
                held = subscription;
            }
        }
        JSONObject data = new JSONObject();
        data.put("changeable", held == null || !held[1].equals(productId));
        if (held != null) {
            data.put("linked_product_id", held[1]).put("expires_at", held[2]).put("payload", held[3]);
        }
        return ok(data);
    }

    /** A subscription product is for sale to a user who does not hold it. */
    private static Reply subscriptionAvailable(Map<String, String> fields, Request request) throws JSONException {
        String userId = fields.get("user_id");
        String productId = fields.get("item_id");
        if (empty(userId) || empty(productId)) {
            return error(CODE_BAD_REQUEST, "user_id and item_id are needed");
        }
        boolean available = price(SUB_CARDS, productId, "USD") >= 0;
        for (Object[] subscription : subscriptions.values()) {
            if (subscription[0].equals(userId) && subscription[1].equals(productId)
                    && (Long) subscription[2] > System.currentTimeMillis() / 1000) {
                available = false;
            }
        }
        return ok(new JSONObject().put("is_available", available));
    }

    private static Reply approvalNotify(Map<String, String> fields, Request request) throws JSONException {
        if (empty(fields.get("user_id")) || empty(fields.get("order_number")) || empty(fields.get("jws_app_data"))) {
            return error(CODE_BAD_REQUEST, "user_id, order_number and jws_app_data are needed");
        }
        return ok(new JSONObject().put("order_number", fields.get("order_number")));
    }

    // ---- helpers ----

    /** The USD amounts delivered to the user this calendar month. */
    private static double spentThisMonth(String userId) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        double spent = 0;
        for (Object[] delivery : deliveries.values()) {
            if (delivery[0].equals(userId) && (Long) delivery[3] >= start.getTimeInMillis()) {
                spent += (Double) delivery[2];
            }
        }
        return spent;
    }

    /** The price of an item of either card list; -1 when there is no such item or no price in that currency. */
    private static double price(String itemId, String currency) {
        double price = price(CARDS, itemId, currency);
        return price >= 0 ? price : price(SUB_CARDS, itemId, currency);
    }

    private static double price(String cardList, String itemId, String currency) {
        try {
            JSONArray items = new JSONArray(cardList);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (String.valueOf(item.getInt("id")).equals(itemId)) {
                    JSONObject prices = item.optJSONObject("price_cfg");
                    return prices != null && prices.has(currency) ? prices.getDouble(currency) : -1;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return -1;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static Reply ok(Object data) {
        return Reply.envelope(0, "", data.toString());
    }

    private static Reply error(int code, String message) {
        return Reply.envelope(code, message, null);
    }

    private static byte[] digestBytes(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digest(String algorithm, String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digestBytes(algorithm, text)) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
