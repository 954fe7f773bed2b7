// Stand-in paths for the operations SDK's own HTTP stack (transport, failover, HEAD, ETag cache, API gateway
// signing, legacy CGI): each answer is computed from the request.
package com.garbelix.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

public class OperationsRoutes {

    /** The API gateway credential the stand-in gateway knows: the signing user name and its key. */
    public static final String GATEWAY_TOKEN = "ops-stand-in-token";
    public static final String GATEWAY_SECRET = "ops-stand-in-secret";

    /** How far the signed Date may be from the gateway's clock. */
    private static final long DATE_SKEW_MS = 15 * 60 * 1000L;

    private static final Map<String, Integer> flakyCounts = new ConcurrentHashMap<>();

    static void register() {
        // The first request of a "key" fails with 503, the later ones get 200.
        StandInServer.route("/ops/flaky", request -> {
            String key = request.query.getOrDefault("key", "");
            int attempt = flakyCounts.merge(key, 1, Integer::sum);
            if (attempt == 1) {
                return Reply.json(503, "{\"error\":{\"code\":503,\"message\":\"busy\"}}");
            }
            return Reply.json(200, "{\"key\":\"" + key + "\",\"attempt\":" + attempt + "}");
        });
        // A server that is down, and one that answers with what it received.
        StandInServer.route("/ops/down/", request -> Reply.json(503, "{\"error\":{\"code\":503,\"message\":\"down\"}}"));
        StandInServer.route("/ops/up/", OperationsRoutes::echo);
        // A binary file: its bytes are its name repeated; HEAD gives the headers only.
        StandInServer.route("/ops/file/", request -> {
            byte[] bytes = fileBytes(request.path);
            return Reply.of(200, "application/octet-stream", bytes).header("X-File-Size", String.valueOf(bytes.length));
        });
        // Text content with an ETag: the standard (If-None-Match/ETag/304) and the user-defined
        // (X-If-None-Match/X-ETag/200 with X-Status: 304) forms.
        StandInServer.route("/ops/etag/", request -> {
            String content = "content of " + request.path;
            String eTag = "\"" + md5(content) + "\"";
            if (eTag.equals(request.headers.get("if-none-match"))) {
                return Reply.of(304, "text/plain", new byte[0]).header("ETag", eTag);
            }
            return Reply.of(200, "text/plain; charset=UTF-8", content.getBytes(StandardCharsets.UTF_8)).header("ETag", eTag);
        });
        StandInServer.route("/ops/xetag/", request -> {
            String content = "{\"content\":\"" + request.path + "\"}";
            String eTag = md5(content);
            if (eTag.equals(request.headers.get("x-if-none-match"))) {
                return Reply.of(200, "application/json", new byte[0]).header("X-Status", "304").header("X-ETag", eTag);
            }
            return Reply.json(200, content).header("X-ETag", eTag);
        });
        // The API gateway: checks the hmac signature, the body digest and the date, then answers
        // with the identity headers it received. Requests to it carry no query.
        StandInServer.route("/ops/gateway/", OperationsRoutes::gateway);
        // A legacy CGI answer: the JSON, then a 32-character trailer.
        StandInServer.route("/ops/cgi/", request -> {
            Map<String, String> fields = "POST".equals(request.method) ? request.form() : request.query;
            String json = "{\"result\":{\"0\":{\"echo\":\"" + fields.getOrDefault("echo", "") + "\"}}}";
            return Reply.of(200, "text/plain", (json + md5(json)).getBytes(StandardCharsets.UTF_8));
        });
    }

    private static Reply echo(Request request) {
        StringBuilder query = new StringBuilder("{");
        for (Map.Entry<String, String> entry : request.query.entrySet()) {
            if (query.length() > 1) {
                query.append(',');
            }
            query.append('"').append(entry.getKey()).append("\":\"").append(entry.getValue()).append('"');
        }
        query.append('}');
        return Reply.json(200, "{\"method\":\"" + request.method + "\",\"path\":\"" + request.path + "\",\"query\":"
                + query + ",\"body\":\"" + request.bodyString().replace("\"", "\\\"") + "\"}");
    }

    private static byte[] fileBytes(String path) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            builder.append(path);
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Reply gateway(Request request) throws Exception {
        String authorization = request.headers.get("authorization");
        if (authorization == null || !authorization.startsWith("hmac ")) {
            return gatewayError(80000003, "no authorization");
        }
        Map<String, String> fields = new HashMap<>();
        for (String part : authorization.substring(5).split(", ")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.endsWith("\"")) {
                fields.put(part.substring(0, eq), part.substring(eq + 2, part.length() - 1));
            }
        }
        if (!GATEWAY_TOKEN.equals(fields.get("username"))) {
            return gatewayError(80000006, "unknown username");
        }
        String date = request.headers.get("date");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (date == null || Math.abs(format.parse(date).getTime() - new Date().getTime()) > DATE_SKEW_MS) {
            return gatewayError(80000001, "invalid date");
        }
        StringBuilder signed = new StringBuilder();
        for (String name : fields.getOrDefault("headers", "").split(" ")) {
            if (name.isEmpty() || "request-line".equals(name)) {
                continue;
            }
            signed.append(name).append(": ").append(request.headers.get(name)).append('\n');
        }
        signed.append(request.method).append(' ').append(request.path);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(GATEWAY_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
        if (!signature.equals(fields.get("signature"))) {
            return gatewayError(80000007, "signature not same");
        }
        String digest = request.headers.get("digest");
        if (digest != null) {
            String expected = "SHA-256=" + Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(request.body));
            if (!expected.equals(digest)) {
                return gatewayError(80000007, "digest not same");
            }
        }
        return Reply.envelope(0, "", "{\"udid\":\"" + request.headers.get("x-gpc-udid") + "\",\"family\":\""
                + request.headers.get("x-gpc-family") + "\",\"game_id\":\"" + request.headers.get("x-gpc-game-id")
                + "\",\"signed\":\"" + fields.get("headers") + "\"}");
    }

    private static Reply gatewayError(long code, String message) {
        return Reply.json(401, "{\"type\":\"api_gateway\",\"code\":" + code + ",\"message\":\"" + message + "\"}");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
