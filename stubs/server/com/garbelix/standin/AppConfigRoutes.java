// Stand-in paths for the main SDK's HTTP stack: the app config CDNs (with the x-gpc-meta and X-ETag headers that
// AppConfDataGenerator and UserDefined304Interceptor read), the API gateway's checks, and the paths of the stack's
// own jobs (retry, ETag cache, CGI, service client, prefix service). Answers are computed from the request and the
// state kept here.
package com.garbelix.standin;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

public class AppConfigRoutes {

    /** The key the app's settings (assets/gpc_sdk.properties, apis.secret_key) sign the gateway's requests with. */
    public static final String GATEWAY_SECRET = "gpc-stand-in-secret";

    /** How far the signed Date may be from the gateway's clock. */
    private static final long DATE_SKEW_MS = 15 * 60 * 1000L;

    /** The config CDNs: the static one, the dynamic (standby) one and the SND one. */
    private static final String[] CDN_SERVICES = {"appconf", "standby-appconf", "appconf-snd"};

    private static final Map<String, String> configs = new ConcurrentHashMap<>();
    private static final Map<String, Integer> configIds = new ConcurrentHashMap<>();
    private static final Set<String> down = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger nextConfigId = new AtomicInteger(1);
    private static final Map<String, Integer> flakyCounts = new ConcurrentHashMap<>();
    private static volatile long clockOffsetMs = 0;

    static void register() {
        for (String service : CDN_SERVICES) {
            StandInServer.route("/" + service + "/", request -> appConfig(service, request));
        }
        // The API gateway in front of an echo of what it received.
        StandInServer.route("/sdk/echo/", gateway(AppConfigRoutes::echo));
        // The first request of a "key" fails with 503, the later ones get 200.
        StandInServer.route("/sdk/flaky/", request -> {
            String key = request.query.getOrDefault("key", "");
            int attempt = flakyCounts.merge(key, 1, Integer::sum);
            if (attempt == 1) {
                return Reply.json(503, "{\"error\":{\"code\":503,\"message\":\"busy\"}}");
            }
            return Reply.envelope(0, "", "{\"key\":\"" + key + "\",\"attempt\":" + attempt + "}");
        });
        // Content with an ETag (If-None-Match / ETag / 304).
        StandInServer.route("/sdk/etag/", request -> {
            String content = "{\"error\":{\"code\":0,\"message\":\"\"},\"data\":{\"path\":\"" + request.path + "\"}}";
            String eTag = "\"" + md5(content) + "\"";
            if (eTag.equals(request.headers.get("if-none-match"))) {
                return Reply.of(304, "application/json", new byte[0]).header("ETag", eTag);
            }
            return Reply.json(200, content).header("ETag", eTag);
        });
        // A legacy CGI answer: the JSON, then a 32-character trailer.
        StandInServer.route("/sdk/cgi/", request -> {
            Map<String, String> fields = "POST".equals(request.method) ? request.form() : request.query;
            String json = "{\"result\":{\"0\":{\"echo\":\"" + fields.getOrDefault("echo", "") + "\"}}}";
            return Reply.of(200, "text/plain", (json + md5(json)).getBytes(StandardCharsets.UTF_8));
        });
        // A service whose envelope carries the error code asked for ("code", default 0).
        StandInServer.route("/sdk/client/", request -> {
            Map<String, String> fields = "POST".equals(request.method) ? request.form() : request.query;
            int code = Integer.parseInt(fields.getOrDefault("code", "0"));
            return Reply.envelope(code, code == 0 ? "" : "failed", "{\"path\":\"" + request.path + "\"}");
        });
    }

    /** Serves the config under this name (the path is /service/gameId/name). */
    public static void putConfig(String name, String content) {
        configs.put(name, content);
        configIds.put(name, nextConfigId.getAndIncrement());
    }

    public static void removeConfig(String name) {
        configs.remove(name);
        configIds.remove(name);
    }

    /** A config CDN that is down answers 503. */
    public static void setDown(String service, boolean isDown) {
        if (isDown) {
            down.add(service);
        } else {
            down.remove(service);
        }
    }

    /** How far the servers' clock is ahead of this machine's (ms). */
    public static void setClockOffset(long offsetMs) {
        clockOffsetMs = offsetMs;
    }

    public static long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private static Reply appConfig(String service, Request request) {
        if (down.contains(service)) {
            return Reply.json(503, "{\"error\":{\"code\":503,\"message\":\"down\"}}");
        }
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        String content = configs.get(name);
        if (content == null) {
            return Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"no config " + name + "\"}}");
        }
        // protocol,id,updated at,source (21 remote),node;t=server time (s);ip=client IP as a number
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String meta = "1," + configIds.get(name) + "," + format.format(new Date(now())) + ",21," + service
                + ";t=" + (now() / 1000) + ";ip=" + loopbackAsNumber();
        String eTag = md5(content);
        if (eTag.equals(request.headers.get("x-if-none-match"))) {
            return Reply.of(200, "application/json", new byte[0]).header("X-Status", "304").header("X-ETag", eTag)
                    .header("x-gpc-meta", meta);
        }
        return Reply.json(200, content).header("X-ETag", eTag).header("x-gpc-meta", meta);
    }

    private static long loopbackAsNumber() {
        long value = 0;
        for (byte b : InetAddress.getLoopbackAddress().getAddress()) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * The API gateway's checks before the route: an hmac Authorization (any user name, the game's id), a Date within
     * 15 minutes of the servers' clock, the signature of the headers it names and of the request line, and the
     * body's Digest. A request with a query has its request line left unchecked (the server sees its query only as
     * parsed fields). A failed check answers 401 with the gateway's error body.
     */
    public static StandInServer.Route gateway(StandInServer.Route route) {
        return request -> {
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
            if (fields.getOrDefault("username", "").isEmpty() || fields.getOrDefault("signature", "").isEmpty()) {
                return gatewayError(80000003, "username or signature missing");
            }
            String date = request.headers.get("date");
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (date == null || Math.abs(format.parse(date).getTime() - now()) > DATE_SKEW_MS) {
                return gatewayError(80000001, "invalid date");
            }
            if (request.query.isEmpty()) {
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
            }
            String digest = request.headers.get("digest");
            if (digest != null) {
                String expected = "SHA-256=" + Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(request.body));
                if (!expected.equals(digest)) {
                    return gatewayError(80000007, "digest not same");
                }
            }
            return route.handle(request);
        };
    }

    private static Reply gatewayError(long code, String message) {
        return Reply.json(401, "{\"type\":\"api_gateway\",\"code\":" + code + ",\"message\":\"" + message + "\"}");
    }

    private static Reply echo(Request request) {
        return Reply.envelope(0, "", "{\"method\":\"" + request.method + "\",\"path\":\"" + request.path + "\",\"udid\":\""
                + request.headers.get("x-gpc-udid") + "\",\"family\":\"" + request.headers.get("x-gpc-family") + "\"}");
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
