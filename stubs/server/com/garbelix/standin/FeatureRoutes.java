// Stand-in server paths for the SDK's features: app rating (the report center's score and the app distribution
// service), the app promotion service, the content check (user policy and detection) and the game's storage (the V1
// CDN pushes, the V2 token, prepare and upload, and the statics server that serves what was uploaded). Players'
// promotion choices, content-check policies, storage tokens, prepared keys and uploaded files are kept in memory;
// every answer is computed from them and the request.
package com.garbelix.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

public class FeatureRoutes {
    /** A field is missing or wrong. */
    static final int CODE_BAD_REQUEST = 10001;
    /** No such store, promotion or file. */
    static final int CODE_NOT_FOUND = 10003;
    /** The request's sign does not match its fields. */
    static final int CODE_BAD_SIGN = 10004;
    /** No web SSO token (the player is not logged in). */
    static final int CODE_NO_SSO_TOKEN = 10005;
    /** The storage token is unknown, of another game or expired. */
    static final int CODE_BAD_STORAGE_TOKEN = 10006;
    /** The promotion service's "nothing to show". */
    static final int CODE_NO_PROMOTION = 1001;

    /** The salt that StorageServiceAGImpl.computeSign appends (the placeholder the SDK ships). */
    private static final String V1_SIGN_SALT = "<SIGN_SALT>";
    /** Seconds a storage token lives. */
    static final long STORAGE_TOKEN_LIFETIME = 24 * 3600;

    /** distributor -> store name and the store app's package; "" is the default store. */
    private static final Map<String, String[]> STORES = new LinkedHashMap<>();
    /** id -> title, content, points, point name, the promoted app */
    private static final Map<Integer, Object[]> PROMOTIONS = new LinkedHashMap<>();
    /** Words the content check finds: word -> label and the suggestion under the normal policy. */
    private static final Map<String, String[]> WORDS = new LinkedHashMap<>();
    /** The content check's suggestions, mildest first. */
    private static final List<String> SUGGESTIONS = Arrays.asList("pass", "review", "block");
    private static final List<String> USAGES = Arrays.asList("never_expires", "expires_in_3_days",
            "expires_in_8_days", "expires_in_30_days");

    static {
        STORES.put("googleplay", new String[]{"Google Play", "com.android.vending"});
        STORES.put("samsung", new String[]{"Galaxy Store", "com.sec.android.app.samsungapps"});
        STORES.put("amazon", new String[]{"Amazon Appstore", "com.amazon.venezia"});
        PROMOTIONS.put(1, new Object[]{"Card Arena", "Install Card Arena and get 100 gems.", 100, "gems", "com.example.cardarena"});
        PROMOTIONS.put(2, new Object[]{"Deck Quest", "Install Deck Quest and get 50 coins.", 50, "coins", "com.example.deckquest"});
        WORDS.put("scam", new String[]{"fraud", "block"});
        WORDS.put("idiot", new String[]{"abuse", "block"});
        WORDS.put("sell", new String[]{"trade", "review"});
        WORDS.put("trade", new String[]{"trade", "review"});
    }

    /** gid/uid -> ids the player dismissed for good */
    private static final Map<String, Set<Integer>> ignoredPromotions = new ConcurrentHashMap<>();
    /** gid/uid -> the id the player dismissed last */
    private static final Map<String, Integer> closedPromotions = new ConcurrentHashMap<>();
    /** user id -> content-check policy ("none", "normal", "strict"); normal when not set */
    private static final Map<String, String> userPolicies = new ConcurrentHashMap<>();
    /** storage token -> {game id, expiry in epoch s} */
    private static final Map<String, Object[]> storageTokens = new ConcurrentHashMap<>();
    /** payload of a prepared upload -> the key reserved for it */
    private static final Map<String, String> preparedKeys = new ConcurrentHashMap<>();
    /** key -> content of the uploaded file */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** key -> how long the storage keeps it ("never_expires", "expires_in_3_days", "3" days...) */
    private static final Map<String, String> shelfTimes = new ConcurrentHashMap<>();
    private static final AtomicLong nextResourceId = new AtomicLong(1);

    static void register() {
        StandInServer.route("/report_center/report_info/score/do", AppConfigRoutes.gateway(FeatureRoutes::score));
        StandInServer.route("/app-rating/appdist", FeatureRoutes::appDistribution);
        StandInServer.route("/app-promotion/app-install/client-api.php", FeatureRoutes::promotion);
        StandInServer.route("/ugc/c/user_policy", AppConfigRoutes.gateway(FeatureRoutes::userPolicy));
        StandInServer.route("/ugc/c/detect", AppConfigRoutes.gateway(FeatureRoutes::detect));
        StandInServer.route("/storage/game_storage/protracted/cdn/push", AppConfigRoutes.gateway(request -> push(request, true)));
        StandInServer.route("/storage/game_storage/push", AppConfigRoutes.gateway(request -> push(request, false)));
        StandInServer.route("/storage/game/c/get_token", AppConfigRoutes.gateway(FeatureRoutes::storageToken));
        StandInServer.route("/game-storage/storage/c/prepare_upload", AppConfigRoutes.gateway(FeatureRoutes::prepareUpload));
        StandInServer.route("/game-storage/api/c/object/v2/upload", FeatureRoutes::uploadV2);
        StandInServer.route("/statics-global/", FeatureRoutes::staticFile);
    }

    /** The content-check policy of the user ("none", "normal" or "strict"). */
    public static void setUserPolicy(String userId, String policy) {
        userPolicies.put(userId, policy);
    }

    /** The content of the file stored under the key; null when there is none. */
    public static byte[] storedFile(String key) {
        return files.get(key);
    }

    /** How long the file under the key is kept; null when there is none. */
    public static String shelfTime(String key) {
        return shelfTimes.get(key);
    }

    // ---- app rating ----

    /** The score of the player: star 1 to 5, signed over all the other fields in key order. */
    private static Reply score(Request request) throws Exception {
        Map<String, String> fields = request.form();
        String sign = fields.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(fields).entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (!md5(text.toString()).equals(sign)) {
            return error(CODE_BAD_SIGN, "bad sign");
        }
        int star;
        try {
            star = Integer.parseInt(fields.getOrDefault("star", ""));
        } catch (NumberFormatException e) {
            star = 0;
        }
        if (star < 1 || star > 5 || empty(fields.get("game_id")) || empty(fields.get("user_id"))
                || empty(fields.get("content"))) {
            return error(CODE_BAD_REQUEST, "game_id, user_id, content and a star of 1 to 5 are needed");
        }
        return ok(null);
    }

    /** /app-rating/appdist/{game id}[/{distributor}]: the store the game is rated in. */
    private static Reply appDistribution(Request request) throws JSONException {
        String[] parts = request.path.substring("/app-rating/appdist".length()).split("/");
        String gameId = parts.length > 1 ? parts[1] : "";
        String distributor = parts.length > 2 ? parts[2] : "googleplay";
        if (gameId.isEmpty()) {
            return error(CODE_BAD_REQUEST, "no game id");
        }
        String[] store = STORES.get(distributor);
        if (store == null) {
            return error(CODE_NOT_FOUND, "no store for " + distributor);
        }
        JSONObject json = new JSONObject()
                .put("name", store[0])
                .put("bundle_id", store[1])
                .put("web_url", StandInServer.BASE_URL + "/app-rating/web/" + distributor + "/" + gameId);
        return ok(new JSONObject().put("store", json));
    }

    // ---- promotion ----

    /**
     * action fetch-promotion: the player's next showcase, skipping those dismissed for good and, while another
     * is left, the one dismissed last; close and ignore dismiss the showcase "id" once or for good. The answer
     * is {"error": code, "result": ...}.
     */
    private static Reply promotion(Request request) throws JSONException {
        Map<String, String> query = request.query;
        if (empty(query.get("gid")) || empty(query.get("uid")) || !"android".equals(query.get("platform"))) {
            return promotionAnswer(CODE_BAD_REQUEST, null);
        }
        String player = query.get("gid") + "/" + query.get("uid");
        Set<Integer> ignored = ignoredPromotions.computeIfAbsent(player, p -> ConcurrentHashMap.newKeySet());
        String action = query.getOrDefault("action", "");
        if ("fetch-promotion".equals(action)) {
            Integer chosen = null;
            for (Integer id : PROMOTIONS.keySet()) {
                if (!ignored.contains(id) && (chosen == null || chosen.equals(closedPromotions.get(player)))) {
                    chosen = id;
                }
            }
            if (chosen == null) {
                return promotionAnswer(CODE_NO_PROMOTION, null);
            }
            Object[] promotion = PROMOTIONS.get(chosen);
            return promotionAnswer(0, new JSONObject()
                    .put("id", chosen)
                    .put("title", promotion[0])
                    .put("content", promotion[1])
                    .put("img", StandInServer.BASE_URL + "/app-promotion/img/" + chosen + ".png")
                    .put("points", promotion[2])
                    .put("point_name", promotion[3])
                    .put("target_app_sign", promotion[4])
                    .put("click_url", StandInServer.BASE_URL + "/app-promotion/click/" + chosen));
        }
        if ("close".equals(action) || "ignore".equals(action)) {
            Integer id;
            try {
                id = Integer.valueOf(query.getOrDefault("id", ""));
            } catch (NumberFormatException e) {
                id = null;
            }
            if (id == null || !PROMOTIONS.containsKey(id)) {
                return promotionAnswer(CODE_NOT_FOUND, null);
            }
            if ("ignore".equals(action)) {
                ignored.add(id);
            } else {
                closedPromotions.put(player, id);
            }
            return promotionAnswer(0, null);
        }
        return promotionAnswer(CODE_BAD_REQUEST, null);
    }

    private static Reply promotionAnswer(int code, JSONObject result) throws JSONException {
        JSONObject json = new JSONObject().put("error", code);
        if (result != null) {
            json.put("result", result);
        }
        return Reply.json(200, json.toString());
    }

    // ---- content check ----

    private static Reply userPolicy(Request request) throws JSONException {
        Map<String, String> fields = request.form();
        if (empty(fields.get("app_id")) || empty(fields.get("game_id"))) {
            return error(CODE_BAD_REQUEST, "app_id and game_id are needed");
        }
        return ok(new JSONObject().put("scenario", fields.get("app_id")).put("policy", policyOf(fields.get("user_id"))));
    }

    /**
     * The words of the content that the check knows, each a detail with the reason; the suggestion is the
     * strictest of theirs (pass without any). Under the strict policy what needs review is blocked.
     */
    private static Reply detect(Request request) throws JSONException {
        Map<String, String> fields = request.form();
        String content = fields.get("content");
        if (empty(content) || empty(fields.get("app_id"))) {
            return error(CODE_BAD_REQUEST, "app_id and content are needed");
        }
        boolean strict = "strict".equals(policyOf(fields.get("user_id")));
        String suggestion = "pass";
        JSONArray details = new JSONArray();
        String lowerCase = content.toLowerCase(Locale.US);
        for (Map.Entry<String, String[]> word : WORDS.entrySet()) {
            if (!lowerCase.contains(word.getKey())) {
                continue;
            }
            String wordSuggestion = strict ? "block" : word.getValue()[1];
            if (SUGGESTIONS.indexOf(wordSuggestion) > SUGGESTIONS.indexOf(suggestion)) {
                suggestion = wordSuggestion;
            }
            details.put(new JSONObject()
                    .put("scene", "text")
                    .put("label", word.getValue()[0])
                    .put("rate", 0.99)
                    .put("suggestion", wordSuggestion)
                    .put("extras", new JSONObject().put("reason", "contains \"" + word.getKey() + "\"")));
        }
        return ok(new JSONObject().put("suggestion", suggestion).put("details", details));
    }

    private static String policyOf(String userId) {
        return userId == null ? "normal" : userPolicies.getOrDefault(userId, "normal");
    }

    // ---- storage V1 ----

    /**
     * A multipart push of the "video" part, signed md5(g_id + file name + salt); the protracted push (kept for
     * good) needs the player's web SSO token, the other a number of days. The data is the file's URL.
     */
    private static Reply push(Request request, boolean protracted) throws Exception {
        Multipart form = Multipart.parse(request);
        Multipart.Part file = form.files.get("video");
        String gameId = form.fields.get("g_id");
        if (file == null || empty(file.fileName) || empty(gameId)) {
            return error(CODE_BAD_REQUEST, "g_id and the video part are needed");
        }
        if (!md5(gameId + file.fileName + V1_SIGN_SALT).equals(form.fields.get("sign"))) {
            return error(CODE_BAD_SIGN, "bad sign");
        }
        String shelfTime;
        if (protracted) {
            if (empty(form.fields.get("sso_token"))) {
                return error(CODE_NO_SSO_TOKEN, "no sso token");
            }
            shelfTime = "never_expires";
        } else {
            shelfTime = form.fields.getOrDefault("day", "");
            if (!shelfTime.matches("[1-9][0-9]*")) {
                return error(CODE_BAD_REQUEST, "day is needed");
            }
        }
        String key = gameId + "/" + file.fileName;
        store(key, file.content, shelfTime);
        return StandInServer.Reply.envelope(0, "", JSONObject.quote(StandInServer.BASE_URL + "/statics-global/" + key));
    }

    // ---- storage V2 ----

    private static Reply storageToken(Request request) throws JSONException {
        String gameId = request.form().get("game_id");
        if (empty(gameId)) {
            return error(CODE_BAD_REQUEST, "game_id is needed");
        }
        String token = "st-" + UUID.randomUUID();
        long expiresAt = System.currentTimeMillis() / 1000 + STORAGE_TOKEN_LIFETIME;
        storageTokens.put(token, new Object[]{gameId, expiresAt});
        return ok(new JSONObject().put("token", token).put("expires_at", expiresAt));
    }

    /** Reserves a key in the storage for the upload that will carry the same payload. */
    private static Reply prepareUpload(Request request) throws JSONException {
        Map<String, String> fields = request.form();
        String storageName = fields.get("storage_name");
        if (empty(storageName)) {
            return error(CODE_BAD_REQUEST, "storage_name is needed");
        }
        String payload = fields.getOrDefault("payload", "");
        String key = "/" + storageName + "/" + UUID.randomUUID();
        if (!payload.isEmpty()) {
            preparedKeys.put(payload, key);
        }
        return ok(new JSONObject().put("key", key).put("payload", payload));
    }

    /**
     * A multipart PUT of the "file" part with a storage token of the game and the player's web SSO token; it is
     * stored under the key prepared for its payload, or under game id/file name.
     */
    private static Reply uploadV2(Request request) throws Exception {
        Multipart form = Multipart.parse(request);
        Map<String, String> fields = form.fields;
        Multipart.Part file = form.files.get("file");
        Object[] token = storageTokens.get(fields.getOrDefault("token", ""));
        if (token == null || !token[0].equals(fields.get("game_id")) || (long) token[1] <= System.currentTimeMillis() / 1000) {
            return error(CODE_BAD_STORAGE_TOKEN, "bad storage token");
        }
        if (empty(fields.get("sso_token"))) {
            return error(CODE_NO_SSO_TOKEN, "no sso token");
        }
        if (file == null || empty(fields.get("filename")) || !USAGES.contains(fields.get("usage"))) {
            return error(CODE_BAD_REQUEST, "file, filename and a known usage are needed");
        }
        String payload = fields.getOrDefault("payload", "");
        String key = payload.isEmpty() ? null : preparedKeys.remove(payload);
        if (key == null) {
            key = "/" + fields.get("game_id") + "/" + fields.get("filename");
        }
        store(key.substring(1), file.content, fields.get("usage"));
        return ok(new JSONObject()
                .put("resource_id", "res-" + nextResourceId.getAndIncrement())
                .put("key", key)
                .put("payload", payload));
    }

    private static void store(String key, byte[] content, String shelfTime) {
        files.put(key, content);
        shelfTimes.put(key, shelfTime);
    }

    /** The statics server: what was uploaded under the key. */
    private static Reply staticFile(Request request) {
        byte[] content = files.get(request.path.substring("/statics-global/".length()));
        if (content == null) {
            return Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"no file\"}}");
        }
        return Reply.of(200, "application/octet-stream", content);
    }

    // ---- helpers ----

    /** A multipart/form-data body: its text fields and its file parts, by part name. */
    private static class Multipart {
        static class Part {
            String fileName;
            byte[] content;
        }

        final Map<String, String> fields = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();

        static Multipart parse(Request request) {
            Multipart form = new Multipart();
            String contentType = request.headers.getOrDefault("content-type", "");
            int at = contentType.indexOf("boundary=");
            if (at < 0) {
                return form;
            }
            // ISO-8859-1 keeps one char per byte, so the file content comes back unchanged.
            String body = new String(request.body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + contentType.substring(at + "boundary=".length()).trim();
            for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0 || !part.endsWith("\r\n")) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String value = part.substring(headerEnd + 4, part.length() - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (name == null) {
                    continue;
                }
                if (fileName == null) {
                    form.fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                } else {
                    Part file = new Part();
                    file.fileName = fileName;
                    file.content = value.getBytes(StandardCharsets.ISO_8859_1);
                    form.files.put(name, file);
                }
            }
            return form;
        }

        private static String attribute(String headers, String name) {
            String marker = " " + name + "=\"";
            int start = headers.indexOf(marker);
            if (start < 0) {
                return null;
            }
            start += marker.length();
            return headers.substring(start, headers.indexOf('"', start));
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Reply ok(Object data) {
        return Reply.envelope(0, "", data == null ? null : data.toString());
    }

    private static Reply error(int code, String message) {
        return Reply.envelope(code, message, null);
    }
}
