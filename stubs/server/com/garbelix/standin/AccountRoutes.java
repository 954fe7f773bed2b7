// Stand-in server paths for the account jobs: the member service of the API gateway (/ums/member/*), the
// user service's third-party id lookup, the friend service, the passport pages and the player relationship
// report. Users, device and third-party bindings, registered friends and access keys are kept in memory;
// every answer is computed from them. The general and web servers of the family are mounted at /<service>
// (assets/gpc_sdk.properties).
package com.garbelix.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRoutes {
    /** Seconds an access key lives ("token_info.lifecycle"). */
    static final long ACCESS_TOKEN_LIFECYCLE = 2592000;
    /** Seconds a web SSO token lives. */
    static final long SSO_TOKEN_LIFETIME = 7200;

    /** The access key is unknown or has expired. */
    static final int CODE_SESSION_EXPIRED = 910;
    /** The device id cannot be taken. */
    static final int CODE_ILLEGAL_DEVICE = 915;
    /** The third-party account is bound to another user. */
    static final int CODE_BOUND_TO_OTHER = 12204;
    /** A field is missing or wrong. */
    static final int CODE_BAD_REQUEST = 10001;
    /** The third-party token is not one the platform issued. */
    static final int CODE_BAD_PLATFORM_TOKEN = 10002;
    /** No account for the device or the third-party account. */
    static final int CODE_NO_ACCOUNT = 10003;
    /** The request's sign does not match its fields. */
    static final int CODE_BAD_SIGN = 10004;

    static class User {
        final String id;
        /** type ("googleplay"...) -> key and label of the bound third-party account. */
        final Map<String, String[]> bindings = new LinkedHashMap<>();
        /** network -> ids of the player's friends there that the player registered. */
        final Map<String, Set<String>> platformFriends = new HashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    private static final AtomicLong nextUserId = new AtomicLong(200001);
    private static final Map<String, User> users = new ConcurrentHashMap<>();
    /** guest device id -> user id */
    private static final Map<String, String> deviceUsers = new ConcurrentHashMap<>();
    /** type + "/" + third-party key -> user id */
    private static final Map<String, String> platformUsers = new ConcurrentHashMap<>();
    /** access key -> {user id, expiry in epoch ms} */
    private static final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();

    static void register() {
        member("/ums/member/guest", AccountRoutes::createGuest);
        member("/ums/member/access_token/guest", AccountRoutes::loginGuest);
        member("/ums/member/binding/guest", AccountRoutes::deviceBinding);
        member("/ums/member/platform", AccountRoutes::createPlatform);
        member("/ums/member/access_token/platform", AccountRoutes::loginPlatform);
        member("/ums/member/binding/platform", AccountRoutes::platformBinding);
        member("/ums/member/binding/with_platform", AccountRoutes::bindPlatform);
        member("/ums/member/binding", AccountRoutes::bindings);
        member("/ums/member/access_token/get", AccountRoutes::verifyAccessToken);
        member("/ums/member/sso_token", AccountRoutes::ssoToken);
        member("/player_relationship/panel/action", AccountRoutes::panelAction);
        StandInServer.route("/ums/public/GetMIDBy3rdIdBatch", AccountRoutes::userIdsOfPlatformIds);
        StandInServer.route("/friend/suggest/get", AccountRoutes::suggestions);
        StandInServer.route("/friend/platform_friend/add", AccountRoutes::addPlatformFriends);
        StandInServer.route("/account/embed/entry", AccountRoutes::passportEntry);
        StandInServer.route("/account/embed/result", request ->
                html("<html><body><p>Done.</p></body></html>"));
    }

    private interface MemberCall {
        StandInServer.Reply answer(Map<String, String> fields, StandInServer.Request request) throws Exception;
    }

    /**
     * A path of the API gateway (its checks first), matched exactly: the fields are those of the query
     * and the form.
     */
    private static void member(String path, MemberCall call) {
        StandInServer.route(path, AppConfigRoutes.gateway(request -> {
            if (!request.path.equals(path)) {
                return StandInServer.Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
            }
            Map<String, String> fields = new HashMap<>(request.query);
            fields.putAll(request.form());
            return call.answer(fields, request);
        }));
    }

    // ---- guests ----

    private static StandInServer.Reply createGuest(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String deviceId = deviceIdOf(request);
        if (deviceId.isEmpty()) {
            return error(CODE_ILLEGAL_DEVICE, "illegal device id");
        }
        String userId = deviceUsers.get(deviceId);
        User user = userId == null ? newUser() : users.get(userId);
        deviceUsers.put(deviceId, user.id);
        return login(user, "guest", deviceId);
    }

    private static StandInServer.Reply loginGuest(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String userId = deviceUsers.get(deviceIdOf(request));
        if (userId == null) {
            return error(CODE_NO_ACCOUNT, "no account for this device");
        }
        return login(users.get(userId), "guest", deviceIdOf(request));
    }

    private static StandInServer.Reply deviceBinding(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String userId = deviceUsers.get(deviceIdOf(request));
        return ok(new JSONObject().put("user_id", userId == null ? 0 : Long.parseLong(userId)));
    }

    // ---- third-party accounts ----

    private static StandInServer.Reply createPlatform(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String[] account = platformAccount(fields);
        if (account == null) {
            return error(CODE_BAD_PLATFORM_TOKEN, "bad platform token");
        }
        String userId = platformUsers.get(fields.get("type") + "/" + account[0]);
        User user;
        if (userId == null) {
            user = newUser();
            bind(user, fields.get("type"), account);
        } else {
            user = users.get(userId);
        }
        return login(user, fields.get("type"), account[0]);
    }

    private static StandInServer.Reply loginPlatform(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String[] account = platformAccount(fields);
        if (account == null) {
            return error(CODE_BAD_PLATFORM_TOKEN, "bad platform token");
        }
        String userId = platformUsers.get(fields.get("type") + "/" + account[0]);
        if (userId == null) {
            return error(CODE_NO_ACCOUNT, "no account for this platform account");
        }
        return login(users.get(userId), fields.get("type"), account[0]);
    }

    private static StandInServer.Reply platformBinding(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String[] account = platformAccount(fields);
        if (account == null) {
            return error(CODE_BAD_PLATFORM_TOKEN, "bad platform token");
        }
        String userId = platformUsers.get(fields.get("type") + "/" + account[0]);
        return ok(new JSONObject().put("user_id", userId == null ? 0 : Long.parseLong(userId)));
    }

    private static StandInServer.Reply bindPlatform(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        User user = userOf(fields.get("access_token"));
        if (user == null) {
            return error(CODE_SESSION_EXPIRED, "session expired");
        }
        String[] account = platformAccount(fields);
        if (account == null) {
            return error(CODE_BAD_PLATFORM_TOKEN, "bad platform token");
        }
        String type = fields.get("type");
        String boundUserId = platformUsers.get(type + "/" + account[0]);
        if (boundUserId != null && !boundUserId.equals(user.id)) {
            return StandInServer.Reply.envelope(CODE_BOUND_TO_OTHER, "bound to another user",
                    new JSONObject().put("bound_user_id", Long.parseLong(boundUserId)).toString());
        }
        if (user.bindings.containsKey(type) && !user.bindings.get(type)[0].equals(account[0])) {
            return error(CODE_BAD_REQUEST, "the user has another " + type + " account bound");
        }
        bind(user, type, account);
        return ok(bindingJson(type, user.bindings.get(type)));
    }

    private static StandInServer.Reply bindings(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        User user = userOf(fields.get("access_token"));
        if (user == null) {
            return error(CODE_SESSION_EXPIRED, "session expired");
        }
        Set<String> types = new LinkedHashSet<>();
        String typeList = fields.get("type");
        if (typeList != null && !typeList.isEmpty()) {
            for (String type : typeList.split(",")) {
                types.add(type.trim());
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> binding : user.bindings.entrySet()) {
            if (types.isEmpty() || types.contains(binding.getKey())) {
                list.put(bindingJson(binding.getKey(), binding.getValue()));
            }
        }
        return ok(list);
    }

    // ---- access and SSO tokens ----

    /** The key lives another lifecycle from now; the answer carries it with a new SSO token. */
    private static StandInServer.Reply verifyAccessToken(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String accessToken = fields.get("access_token");
        User user = userOf(accessToken);
        if (user == null) {
            return error(CODE_SESSION_EXPIRED, "session expired");
        }
        accessTokens.put(accessToken, new Object[]{user.id, System.currentTimeMillis() + ACCESS_TOKEN_LIFECYCLE * 1000});
        JSONObject data = new JSONObject()
                .put("user_id", Long.parseLong(user.id))
                .put("access_token", accessToken)
                .put("lifecycle", ACCESS_TOKEN_LIFECYCLE);
        putSSOToken(data, accessToken);
        return ok(data);
    }

    private static StandInServer.Reply ssoToken(Map<String, String> fields, StandInServer.Request request) throws JSONException {
        String accessToken = fields.get("access_token");
        if (userOf(accessToken) == null) {
            return error(CODE_SESSION_EXPIRED, "session expired");
        }
        JSONObject data = new JSONObject();
        putSSOToken(data, accessToken);
        return ok(data);
    }

    // ---- user service: third-party ids to user ids ----

    /** The CGI answer: {"shortErrCode": "0", "result": {"0": {third-party id: user id}}}, bound ids only. */
    private static StandInServer.Reply userIdsOfPlatformIds(StandInServer.Request request) throws JSONException {
        Map<String, String> fields = new HashMap<>(request.query);
        fields.putAll(request.form());
        if (userOf(fields.get("access_key")) == null) {
            return StandInServer.Reply.json(200, new JSONObject().put("shortErrCode", String.valueOf(CODE_SESSION_EXPIRED)).toString());
        }
        String type = fields.get("s_type");
        String ids = fields.get("b_key");
        if (type == null || type.isEmpty() || ids == null || ids.isEmpty()) {
            return StandInServer.Reply.json(200, new JSONObject().put("shortErrCode", String.valueOf(CODE_BAD_REQUEST)).toString());
        }
        JSONObject found = new JSONObject();
        for (String id : ids.split(",")) {
            String userId = platformUsers.get(type + "/" + id);
            if (userId != null) {
                found.put(id, userId);
            }
        }
        return StandInServer.Reply.json(200, new JSONObject().put("shortErrCode", "0")
                .put("result", new JSONObject().put("0", found)).toString());
    }

    // ---- friend service ----

    /**
     * The users whose third-party accounts are among the friends the player registered, with the
     * network and their name there; ETag-tagged, 304 when the client has it already.
     */
    private static StandInServer.Reply suggestions(StandInServer.Request request) throws Exception {
        Map<String, String> fields = request.query;
        if (!signOf("access_token=" + fields.get("access_token") + "&device_id=" + fields.get("device_id")
                + "&timestamp=" + fields.get("timestamp")).equals(fields.get("sign"))) {
            return error(CODE_BAD_SIGN, "bad sign");
        }
        User user = userOf(fields.get("access_token"));
        if (user == null) {
            return error(CODE_SESSION_EXPIRED, "session expired");
        }
        Map<String, JSONArray> connections = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> friends : user.platformFriends.entrySet()) {
            for (String friendId : friends.getValue()) {
                String friendUserId = platformUsers.get(friends.getKey() + "/" + friendId);
                if (friendUserId == null || friendUserId.equals(user.id)) {
                    continue;
                }
                String[] account = users.get(friendUserId).bindings.get(friends.getKey());
                if (!connections.containsKey(friendUserId)) {
                    connections.put(friendUserId, new JSONArray());
                }
                connections.get(friendUserId).put(new JSONObject().put("type", friends.getKey()).put("nickname", account[1]));
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> suggestion : connections.entrySet()) {
            list.put(new JSONObject().put("user_id", suggestion.getKey()).put("connection", suggestion.getValue()));
        }
        String body = "{\"error\":{\"code\":0,\"message\":\"\"},\"data\":"
                + new JSONObject().put("_version", 1).put("suggest_list", list) + "}";
        String eTag = "\"" + signOf(body) + "\"";
        if (eTag.equals(request.headers.get("if-none-match"))) {
            return StandInServer.Reply.of(304, "application/json", new byte[0]).header("ETag", eTag);
        }
        return StandInServer.Reply.json(200, body).header("ETag", eTag);
    }

    private static StandInServer.Reply addPlatformFriends(StandInServer.Request request) throws Exception {
        Map<String, String> fields = new HashMap<>(request.query);
        fields.putAll(request.form());
        if (!signOf("access_token=" + fields.get("access_token") + "&device_id=" + fields.get("device_id")
                + "&platform_friends=" + fields.get("platform_friends") + "&timestamp=" + fields.get("timestamp")
                + "&type=" + fields.get("type")).equals(fields.get("sign"))) {
            return error(CODE_BAD_SIGN, "bad sign");
        }
        User user = userOf(fields.get("access_token"));
        if (user == null) {
            return error(CODE_SESSION_EXPIRED, "session expired");
        }
        JSONArray friends = new JSONArray(fields.get("platform_friends"));
        synchronized (user) {
            Set<String> ids = user.platformFriends.computeIfAbsent(fields.get("type"), type -> new LinkedHashSet<>());
            for (int i = 0; i < friends.length(); i++) {
                ids.add(friends.getString(i));
            }
        }
        return ok(null);
    }

    // ---- passport pages ----

    /**
     * The sign-in (or binding) page of the game named by the x-gpc-game-id header: a new passport
     * account's token, offered as the result page's link, and a cancel link.
     */
    private static StandInServer.Reply passportEntry(StandInServer.Request request) {
        String scenario = request.query.get("scenario");
        String gameId = request.headers.get("x-gpc-game-id");
        if (gameId == null || gameId.isEmpty() || !("sign_in".equals(scenario) || "bind".equals(scenario))) {
            return StandInServer.Reply.of(400, "text/html",
                    "<html><body><p>Bad request.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String token = "pp-" + UUID.randomUUID();
        String result = request.path.substring(0, request.path.length() - "entry".length()) + "result";
        return html("<html><body><p>" + ("bind".equals(scenario) ? "Bind" : "Sign in") + " for game " + gameId + "</p>"
                + "<a id=\"done\" href=\"" + StandInServer.BASE_URL + result + "?code=0&amp;msg=ok&amp;token=" + token
                + "&amp;is_new_user=" + ("sign_in".equals(scenario) ? 1 : 0) + "\">Continue</a>"
                + "<a id=\"cancel\" href=\"" + StandInServer.BASE_URL + result + "?code=1001&amp;msg=cancel\">Cancel</a>"
                + "</body></html>");
    }

    // ---- player relationship ----

    private static StandInServer.Reply panelAction(Map<String, String> fields, StandInServer.Request request) {
        User user = userOf(fields.get("access_token"));
        if (user == null) {
            return error(CODE_SESSION_EXPIRED, "session expired");
        }
        String playerId = fields.get("player_unique_id");
        String action = fields.get("action");
        if (playerId == null || playerId.isEmpty() || action == null || action.isEmpty()) {
            return error(CODE_BAD_REQUEST, "player_unique_id and action are needed");
        }
        return ok(null);
    }

    // ---- helpers ----

    private static User newUser() {
        User user = new User(String.valueOf(nextUserId.getAndIncrement()));
        users.put(user.id, user);
        return user;
    }

    private static synchronized void bind(User user, String type, String[] account) {
        user.bindings.put(type, account);
        platformUsers.put(type + "/" + account[0], user.id);
    }

    private static User userOf(String accessToken) {
        Object[] token = accessToken == null ? null : accessTokens.get(accessToken);
        if (token == null || (long) token[1] <= System.currentTimeMillis()) {
            return null;
        }
        return users.get((String) token[0]);
    }

    /** The guest device id, as the gateway headers carry it. */
    private static String deviceIdOf(StandInServer.Request request) {
        String deviceId = request.headers.get("x-gpc-udid");
        return deviceId == null ? "" : deviceId.trim();
    }

    /**
     * The third-party account that the platform token names: {"id": account id, "name": display
     * name, "token": the platform's token}; null when it is not such a token.
     */
    private static String[] platformAccount(Map<String, String> fields) {
        String type = fields.get("type");
        String platformToken = fields.get("platform_token");
        if (type == null || type.isEmpty() || platformToken == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(platformToken);
            if (json.optString("id").isEmpty() || json.optString("token").isEmpty()) {
                return null;
            }
            return new String[]{json.getString("id"), json.optString("name")};
        } catch (JSONException e) {
            return null;
        }
    }

    /** Logs the user in: a new access key, the login type and key, and an SSO token. */
    private static StandInServer.Reply login(User user, String type, String key) throws JSONException {
        String accessToken = "at-" + UUID.randomUUID();
        accessTokens.put(accessToken, new Object[]{user.id, System.currentTimeMillis() + ACCESS_TOKEN_LIFECYCLE * 1000});
        JSONObject data = new JSONObject()
                .put("user_id", Long.parseLong(user.id))
                .put("access_token", accessToken)
                .put("token_info", new JSONObject().put("type", type).put("lifecycle", ACCESS_TOKEN_LIFECYCLE).put("key", key));
        putSSOToken(data, accessToken);
        return ok(data);
    }

    private static void putSSOToken(JSONObject data, String accessToken) throws JSONException {
        data.put("sso_token", "sso-" + UUID.randomUUID()).put("expires_in", SSO_TOKEN_LIFETIME);
    }

    private static JSONObject bindingJson(String type, String[] account) throws JSONException {
        return new JSONObject().put("type", type).put("key", account[0]).put("label", account[1]);
    }

    private static String signOf(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static StandInServer.Reply ok(Object data) {
        return StandInServer.Reply.envelope(0, "", data == null ? null : data.toString());
    }

    private static StandInServer.Reply error(int code, String message) {
        return StandInServer.Reply.envelope(code, message, null);
    }

    private static StandInServer.Reply html(String page) {
        return StandInServer.Reply.of(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }
}
