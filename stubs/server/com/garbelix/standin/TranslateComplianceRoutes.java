// Stand-in server paths for translation, compliance, region and agreement signing: the translator of the "system"
// server (/system/api/texts/translator/<gid>/ and /system/api/keyvaluepairs/translator/<gid>/), the API gateway's
// older /common/translation/get, the real-name state (/ums/verify/client/get_state), the "compliance_v4" app config,
// the client region (/client-region/locale.json), the agreement-signing check of the gateway
// (/agreementsigning/consentmode/check) and the real-name page of the web server (/realname/verify). The
// translator cannot translate: each text is answered as "[<target>] <text>" ("[<target> #<n>] <text>" for a
// refresh n), so that mapping, caching and refresh show. Real-name states, signed agreements and the region are
// kept in memory; tests set them.
package com.garbelix.standin;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslateComplianceRoutes {
    /** No or an unknown web SSO token. */
    static final int CODE_SESSION_INVALID = 4000;
    /** A field is missing or wrong. */
    static final int CODE_BAD_REQUEST = 3000;
    /** How long (s) a client may keep a real-name state. */
    static final long REAL_NAME_CACHE_SECONDS = 3600;

    /**
     * The compliance config served as "compliance_v4": compliance on, real name gracefully, a verifying player
     * counted as a guest; guests 1 h a day, 08:00 to 22:00, no purchases; minors 1.5 h (3 h on holidays), 08:00
     * to 22:00, purchases capped by juveniles level (1: none; 2: 50 a purchase, 200 a month).
     */
    public static final String COMPLIANCE_CONFIG = "{\"on\":true,"
            + "\"realname\":{\"on\":true,\"mode\":1},"
            + "\"verifying\":{\"as_adult\":false},"
            + "\"guest\":{\"on\":true,\"advance_notice\":\"Guests may play one hour a day.\","
            + "\"duration_allowed\":{\"general\":1,\"legal_holidays\":1,\"rotation\":15,"
            + "\"text\":{\"staged\":\"guest staged\",\"alert\":\"guest alert\",\"executed\":\"guest executed\",\"restricted\":\"guest restricted\"}},"
            + "\"period_allowed\":{\"from\":\"08:00\",\"to\":\"22:00\","
            + "\"text\":{\"alert\":\"guest period alert\",\"executed\":\"guest period executed\",\"restricted\":\"guest period restricted\"}},"
            + "\"payment_cap\":{\"cap\":{\"single\":0,\"daily\":0,\"monthly\":0},\"text\":{\"restricted\":\"Guests cannot pay.\"}}},"
            + "\"minors\":{\"on\":true,\"advance_notice\":\"Minors play limited hours.\","
            + "\"duration_allowed\":{\"general\":1.5,\"legal_holidays\":3,\"rotation\":30,"
            + "\"text\":{\"staged\":\"minor staged\",\"alert\":\"minor alert\",\"executed\":\"minor executed\",\"restricted\":\"minor restricted\"}},"
            + "\"period_allowed\":{\"from\":\"08:00\",\"to\":\"22:00\","
            + "\"text\":{\"alert\":\"minor period alert\",\"executed\":\"minor period executed\",\"restricted\":\"minor period restricted\"}},"
            + "\"staged_payment_cap\":{\"stages\":{"
            + "\"1\":{\"cap\":{\"single\":0,\"daily\":0,\"monthly\":0},\"text\":{\"restricted\":\"Under 8s cannot pay.\"}},"
            + "\"2\":{\"cap\":{\"single\":50,\"daily\":-1,\"monthly\":200},\"text\":{\"restricted\":\"Over the minor's cap.\"}}}}}}";

    /** user id -> real-name state data (or an error code as Integer). */
    private static final Map<String, Object> realNameStates = new ConcurrentHashMap<>();
    /** web SSO tokens whose player has signed every agreement. */
    private static final Set<String> signedTokens = ConcurrentHashMap.newKeySet();
    private static volatile String clientRegion = "US";

    static void register() {
        StandInServer.route("/system/api/texts/translator/", TranslateComplianceRoutes::translateTexts);
        StandInServer.route("/system/api/keyvaluepairs/translator/", TranslateComplianceRoutes::translateKeyValuePairs);
        StandInServer.route("/common/translation/get", AppConfigRoutes.gateway(TranslateComplianceRoutes::translateLegacy));
        StandInServer.route("/ums/verify/client/get_state", AppConfigRoutes.gateway(TranslateComplianceRoutes::realNameState));
        StandInServer.route("/client-region/locale.json", TranslateComplianceRoutes::locale);
        StandInServer.route("/agreementsigning/consentmode/check",
                AppConfigRoutes.gateway(TranslateComplianceRoutes::agreementsCheck));
        StandInServer.route("/realname/verify", request -> Reply.of(200, "text/html",
                "<html><body><p>Real-name verification</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        AppConfigRoutes.putConfig("compliance_v4", COMPLIANCE_CONFIG);
    }

    /**
     * The player's real-name state as get_state tells it: state -2 exempted, -1 unauthorized, 0 submitted, 1
     * authorized, 2 denied; adult; juveniles level (of a minor); whether today is a legal holiday.
     */
    public static void setRealNameState(String userId, int state, boolean adult, int juvenilesLevel, boolean holiday) {
        try {
            realNameStates.put(userId, new JSONObject()
                    .put("state", state)
                    .put("is_adult", adult ? 1 : 0)
                    .put("juveniles_level", juvenilesLevel)
                    .put("extra", new JSONObject().put("today_is_legal_holiday", holiday ? 1 : 0)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** get_state answers this error code for the player. */
    public static void setRealNameError(String userId, int code) {
        realNameStates.put(userId, code);
    }

    /** The region that /client-region/locale.json tells; null: it answers 404. */
    public static void setClientRegion(String region) {
        clientRegion = region;
    }

    /** The player of this web SSO token has signed every agreement. */
    public static void signAgreements(String ssoToken) {
        signedTokens.add(ssoToken);
    }

    // ---- translator ----

    private static String translation(String text, String target, String refresh) {
        String mark = refresh == null || refresh.isEmpty() ? target : target + " #" + refresh;
        return "[" + mark + "] " + text;
    }

    /** The checks of both translator paths: the path's game id, a bearer web SSO token, a target. */
    private static Reply translatorError(Request request, String prefix) {
        if (!"POST".equals(request.method) || !request.path.matches(prefix + "[^/]+/")) {
            return Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
        }
        String authorization = request.headers.getOrDefault("authorization", "");
        if (!authorization.startsWith("Bearer sso-")) {
            return Reply.envelope(CODE_SESSION_INVALID, "invalid sso token", null);
        }
        if (request.query.getOrDefault("target", "").isEmpty()) {
            return Reply.envelope(CODE_BAD_REQUEST, "no target language", null);
        }
        return null;
    }

    /** Body: ["text", ...]; data: the translations in the same order. */
    private static Reply translateTexts(Request request) {
        Reply error = translatorError(request, "/system/api/texts/translator/");
        if (error != null) {
            return error;
        }
        try {
            JSONArray texts = new JSONArray(request.bodyString());
            JSONArray translations = new JSONArray();
            for (int index = 0; index < texts.length(); index++) {
                translations.put(translation(texts.getString(index), request.query.get("target"),
                        request.query.get("refresh")));
            }
            return Reply.envelope(0, "", translations.toString());
        } catch (JSONException e) {
            return Reply.envelope(CODE_BAD_REQUEST, "texts are not a JSON array", null);
        }
    }

    /** Body: [{"name": "text"}, ...]; data: {"name": translation, ...}. */
    private static Reply translateKeyValuePairs(Request request) {
        Reply error = translatorError(request, "/system/api/keyvaluepairs/translator/");
        if (error != null) {
            return error;
        }
        try {
            JSONArray pairs = new JSONArray(request.bodyString());
            JSONObject translations = new JSONObject();
            for (int index = 0; index < pairs.length(); index++) {
                JSONObject pair = pairs.getJSONObject(index);
                Iterator<String> names = pair.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    translations.put(name, translation(pair.getString(name), request.query.get("target"),
                            request.query.get("refresh")));
                }
            }
            return Reply.envelope(0, "", translations.toString());
        } catch (JSONException e) {
            return Reply.envelope(CODE_BAD_REQUEST, "texts are not a JSON array of objects", null);
        }
    }

    /**
     * The form's "texts": a JSON array of texts (data: [{"t", "l"}, ...]) or an object of named texts (data:
     * {"name": {"t", "l"}}); "l" is the source language when one is given.
     */
    private static Reply translateLegacy(Request request) throws JSONException {
        Map<String, String> fields = new HashMap<>(request.query);
        fields.putAll(request.form());
        if (fields.getOrDefault("sso_token", "").isEmpty()) {
            return Reply.envelope(CODE_SESSION_INVALID, "invalid sso token", null);
        }
        String target = fields.getOrDefault("target", "");
        String texts = fields.getOrDefault("texts", "");
        if (target.isEmpty() || texts.isEmpty()) {
            return Reply.envelope(CODE_BAD_REQUEST, "no target or texts", null);
        }
        String retries = "0".equals(fields.get("retries")) ? null : fields.get("retries");
        Object source = fields.containsKey("source") ? fields.get("source") : JSONObject.NULL;
        if (texts.trim().startsWith("[")) {
            JSONArray array = new JSONArray(texts);
            JSONArray data = new JSONArray();
            for (int index = 0; index < array.length(); index++) {
                data.put(new JSONObject().put("t", translation(array.getString(index), target, retries)).put("l", source));
            }
            return Reply.envelope(0, "", data.toString());
        }
        JSONObject named = new JSONObject(texts);
        JSONObject data = new JSONObject();
        Iterator<String> names = named.keys();
        while (names.hasNext()) {
            String name = names.next();
            data.put(name, new JSONObject().put("t", translation(named.getString(name), target, retries)).put("l", source));
        }
        return Reply.envelope(0, "", data.toString());
    }

    // ---- real name, region ----

    private static Reply realNameState(Request request) throws JSONException {
        Map<String, String> fields = request.query;
        if (fields.getOrDefault("sso_token", "").isEmpty()) {
            return Reply.envelope(CODE_SESSION_INVALID, "invalid sso token", null);
        }
        String userId = fields.getOrDefault("user_id", "");
        Object state = realNameStates.get(userId);
        if (state instanceof Integer) {
            return Reply.envelope((Integer) state, "real-name state unavailable", null);
        }
        JSONObject data = state == null ? new JSONObject().put("state", -1) : new JSONObject(state.toString());
        data.put("cache", new JSONObject().put("duration", REAL_NAME_CACHE_SECONDS));
        return Reply.envelope(0, "", data.toString());
    }

    private static Reply locale(Request request) throws JSONException {
        String region = clientRegion;
        if (region == null) {
            return Reply.json(404, "{}");
        }
        return Reply.json(200, new JSONObject().put("region", region).toString());
    }

    // ---- agreement signing ----

    /**
     * Pending (status 2, pop up) until the token's player has signed (status 1); a query with an "age" under 18
     * tells of a child whose guardian must verify.
     */
    private static Reply agreementsCheck(Request request) throws JSONException {
        Map<String, String> fields = new HashMap<>(request.query);
        fields.putAll(request.form());
        String ssoToken = fields.getOrDefault("sso_token", "");
        if (ssoToken.isEmpty()) {
            return Reply.envelope(CODE_SESSION_INVALID, "invalid sso token", null);
        }
        boolean signed = signedTokens.contains(ssoToken);
        JSONObject data = new JSONObject()
                .put("status", signed ? 1 : 2)
                .put("pop_up", signed ? 0 : 1)
                .put("user_region", clientRegion == null ? "" : clientRegion);
        String query = fields.getOrDefault("query", "");
        if (!query.isEmpty() && new JSONObject(query).optInt("age", 18) < 18) {
            data.put("guardian_verification", new JSONObject().put("childhood", new JSONObject()));
        }
        return Reply.envelope(0, "", data.toString());
    }
}
