// Stand-in server paths for push, behind the API gateway's checks: the registration of a device's push token
// (/common/push/register_device, /common/push/unregister_device) and the read state of the messages pushed to it
// (/common/push/set_msg_opened). Registered devices and message states are kept in memory.
package com.garbelix.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRoutes {
    /** A field is missing or wrong. */
    static final int CODE_BAD_REQUEST = 10001;
    /** No device is registered with this token. */
    static final int CODE_NO_DEVICE = 10003;

    /** game id + "/" + token -> the fields of its registration */
    private static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** message id -> the state last set */
    private static final Map<String, String> messageStates = new ConcurrentHashMap<>();

    static void register() {
        push("/common/push/register_device", PushRoutes::registerDevice);
        push("/common/push/unregister_device", PushRoutes::unregisterDevice);
        push("/common/push/set_msg_opened", PushRoutes::setMessageOpened);
    }

    /** The fields of the registration of this token for the game, or null when it is not registered. */
    public static Map<String, String> device(String gameId, String token) {
        return devices.get(gameId + "/" + token);
    }

    /** The state last set for the message, or null. */
    public static String messageState(String messageId) {
        return messageStates.get(messageId);
    }

    private interface PushCall {
        StandInServer.Reply answer(Map<String, String> fields) throws Exception;
    }

    /** A path of the API gateway (its checks first), matched exactly; the fields are those of the form. */
    private static void push(String path, PushCall call) {
        StandInServer.route(path, AppConfigRoutes.gateway(request -> {
            if (!request.path.equals(path)) {
                return StandInServer.Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
            }
            Map<String, String> fields = new HashMap<>(request.query);
            fields.putAll(request.form());
            return call.answer(fields);
        }));
    }

    /** A new token replaces the old one (d_old_regid) it is sent with. */
    private static StandInServer.Reply registerDevice(Map<String, String> fields) throws JSONException {
        String gameId = fields.getOrDefault("g_id", "");
        String token = fields.getOrDefault("d_regid", "");
        if (gameId.isEmpty() || token.isEmpty() || fields.getOrDefault("user_id", "").isEmpty()
                || fields.getOrDefault("d_type", "").isEmpty()) {
            return error(CODE_BAD_REQUEST, "g_id, user_id, d_regid and d_type are required");
        }
        String oldToken = fields.get("d_old_regid");
        if (oldToken != null && !oldToken.equals(token)) {
            devices.remove(gameId + "/" + oldToken);
        }
        devices.put(gameId + "/" + token, fields);
        return ok(new JSONObject().put("d_regid", token));
    }

    private static StandInServer.Reply unregisterDevice(Map<String, String> fields) {
        String key = fields.getOrDefault("g_id", "") + "/" + fields.getOrDefault("d_regid", "");
        if (devices.remove(key) == null) {
            return error(CODE_NO_DEVICE, "no device registered with this token");
        }
        return ok(null);
    }

    private static StandInServer.Reply setMessageOpened(Map<String, String> fields) {
        String messageId = fields.getOrDefault("qid", "");
        String state = fields.getOrDefault("q_status", "");
        if (messageId.isEmpty() || !state.matches("[0-9]+")) {
            return error(CODE_BAD_REQUEST, "qid and a numeric q_status are required");
        }
        messageStates.put(messageId, state);
        return ok(null);
    }

    private static StandInServer.Reply ok(Object data) {
        return StandInServer.Reply.envelope(0, "", data == null ? null : data.toString());
    }

    private static StandInServer.Reply error(int code, String message) {
        return StandInServer.Reply.envelope(code, message, null);
    }
}
