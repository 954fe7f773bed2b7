// Stand-in paths for the operations SDK: its own HTTP stack (transport, failover, HEAD, ETag cache, API gateway
// signing, legacy CGI), the user service's web SSO token (/ums/client/web_sso_token), the customer-service forward
// (/cs/goto/forward, behind the API gateway) and the attachment storage (/storage/api/c/attachment/..., direct and
// multipart uploads kept in memory, the stored files served under /storage/files/), the ticket and live-chat pages
// (/ticket/, /livechat/). The family's general and web
// servers are mounted at /<service> (assets/conf.toml.txt). Each answer is computed from the request and that state.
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
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationsRoutes {

    /** The API gateway credential the stand-in gateway knows: the signing user name and its key. */
    public static final String GATEWAY_TOKEN = "ops-stand-in-token";
    public static final String GATEWAY_SECRET = "ops-stand-in-secret";

    /** How far the signed Date may be from the gateway's clock. */
    private static final long DATE_SKEW_MS = 15 * 60 * 1000L;

    private static final Map<String, Integer> flakyCounts = new ConcurrentHashMap<>();

    /** Seconds a web SSO token of the user service lives. */
    static final long SSO_TOKEN_LIFETIME = 7200;
    /** A field is missing or wrong. */
    public static final int CODE_BAD_REQUEST = 10001;
    /** The upload is not (or no longer) known. */
    public static final int CODE_NO_UPLOAD = 20002;
    /** The parts named at completion are not the parts received. */
    public static final int CODE_PARTS_MISMATCH = 20003;
    /** The largest file a direct upload takes (one part). */
    static final int MAX_DIRECT_UPLOAD = 5 * 1024 * 1024;

    /** A multipart upload under way. */
    static class Upload {
        final String token;
        final String filename;
        final Map<Integer, byte[]> parts = new TreeMap<>();

        Upload(String token, String filename) {
            this.token = token;
            this.filename = filename;
        }
    }

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** stored file path (/storage/files/id/name) -> bytes */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static volatile boolean forwardBroken = false;
    private static volatile int failingPart = 0;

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
        // The user service (the family's "ums" general server): a web SSO token for an access token.
        StandInServer.route("/ums/client/web_sso_token", request -> {
            String accessToken = request.form().getOrDefault("access_token", "");
            if (accessToken.isEmpty()) {
                return Reply.envelope(CODE_BAD_REQUEST, "access_token missing", null);
            }
            return Reply.envelope(0, "", new JSONObject().put("sso_token", "sso-" + UUID.randomUUID())
                    .put("expires_in", SSO_TOKEN_LIFETIME).toString());
        });
        // Customer service: where to forward the player of a game with a web SSO token.
        StandInServer.route("/cs/goto/forward", AppConfigRoutes.gateway(OperationsRoutes::forward));
        // The attachment storage.
        StandInServer.route("/storage/api/c/attachment/upload", OperationsRoutes::directUpload);
        StandInServer.route("/storage/api/c/attachment/multipart/create", OperationsRoutes::createUpload);
        StandInServer.route("/storage/api/c/attachment/multipart/part", OperationsRoutes::uploadPart);
        StandInServer.route("/storage/api/c/attachment/multipart/complete", OperationsRoutes::completeUpload);
        StandInServer.route("/storage/api/c/attachment/multipart/abort", OperationsRoutes::abortUpload);
        StandInServer.route("/storage/files/", request -> {
            byte[] bytes = files.get(request.path);
            return bytes == null ? Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"no file\"}}")
                    : Reply.of(200, "application/octet-stream", bytes);
        });
        // The customer-service web apps (the family's web servers): the ticket panel and the live
        // chat, each a plain page for the game and player of its query.
        StandInServer.route("/ticket/", request -> webAppPage("Tickets", request));
        StandInServer.route("/livechat/", request -> webAppPage("Live chat", request));
        // A legacy CGI answer: the JSON, then a 32-character trailer.
        StandInServer.route("/ops/cgi/", request -> {
            Map<String, String> fields = "POST".equals(request.method) ? request.form() : request.query;
            String json = "{\"result\":{\"0\":{\"echo\":\"" + fields.getOrDefault("echo", "") + "\"}}}";
            return Reply.of(200, "text/plain", (json + md5(json)).getBytes(StandardCharsets.UTF_8));
        });
    }

    /** While broken, the forward answers an HTML error page instead of its envelope (a proxy in the way). */
    public static void setForwardBroken(boolean broken) {
        forwardBroken = broken;
    }

    /** The part of this number (1 and up) is refused with 503 (0: none is). */
    public static void setFailingPart(int partNumber) {
        failingPart = partNumber;
    }

    /** The bytes stored at a file URL that an upload answered; null when none. */
    public static byte[] storedFile(String url) {
        return files.get(url.substring(StandInServer.BASE_URL.length()));
    }

    /** The multipart uploads of the token that were neither completed nor aborted. */
    public static int openUploads(String token) {
        int count = 0;
        for (Upload upload : uploads.values()) {
            if (upload.token.equals(token)) {
                count++;
            }
        }
        return count;
    }

    private static Reply forward(Request request) throws Exception {
        if (forwardBroken) {
            return Reply.of(200, "text/html", "<html><body>Bad gateway</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String gameId = request.query.getOrDefault("game_id", "");
        String ssoToken = request.query.getOrDefault("sso_token", "");
        if (gameId.isEmpty() || ssoToken.isEmpty()) {
            return Reply.envelope(CODE_BAD_REQUEST, "game_id and sso_token are required", null);
        }
        return Reply.envelope(0, "", new JSONObject().put("url", StandInServer.BASE_URL + "/web/cs/?game_id=" + gameId
                + "&ticket=" + md5(gameId + ":" + ssoToken)).toString());
    }

    private static String store(String filename, byte[] bytes) {
        String path = "/storage/files/" + nextId.getAndIncrement() + "/" + filename;
        files.put(path, bytes);
        return StandInServer.BASE_URL + path;
    }

    private static Reply directUpload(Request request) throws Exception {
        Map<String, byte[]> form = multipart(request);
        String token = text(form.get("token"));
        byte[] file = form.get("file");
        if (token.isEmpty() || file == null) {
            return Reply.envelope(CODE_BAD_REQUEST, "token and file are required", null);
        }
        if (file.length > MAX_DIRECT_UPLOAD) {
            return Reply.envelope(CODE_BAD_REQUEST, "file larger than one part", null);
        }
        String filename = text(form.get("filename"));
        return Reply.envelope(0, "", new JSONObject().put("url", store(filename, file)).put("size", file.length).toString());
    }

    private static Reply createUpload(Request request) throws Exception {
        JSONObject body = new JSONObject(request.bodyString());
        String token = body.optString("token");
        if (token.isEmpty()) {
            return Reply.envelope(CODE_BAD_REQUEST, "token is required", null);
        }
        String uploadId = "up-" + nextId.getAndIncrement();
        uploads.put(uploadId, new Upload(token, body.optString("filename")));
        return Reply.envelope(0, "", new JSONObject().put("upload_id", uploadId).toString());
    }

    private static Reply uploadPart(Request request) throws Exception {
        Map<String, byte[]> form = multipart(request);
        Upload upload = uploads.get(text(form.get("upload_id")));
        if (upload == null || !upload.token.equals(text(form.get("token")))) {
            return Reply.envelope(CODE_NO_UPLOAD, "no such upload", null);
        }
        int partNumber = Integer.parseInt(text(form.get("part_number")));
        if (partNumber == failingPart) {
            return Reply.json(503, "{\"error\":{\"code\":503,\"message\":\"busy\"}}");
        }
        byte[] bytes = form.get("file");
        if (partNumber < 1 || bytes == null) {
            return Reply.envelope(CODE_BAD_REQUEST, "part_number and file are required", null);
        }
        upload.parts.put(partNumber, bytes);
        return Reply.envelope(0, "", new JSONObject().put("etag", md5(bytes)).toString());
    }

    private static Reply completeUpload(Request request) throws Exception {
        JSONObject body = new JSONObject(request.bodyString());
        Upload upload = uploads.get(body.optString("upload_id"));
        if (upload == null || !upload.token.equals(body.optString("token"))) {
            return Reply.envelope(CODE_NO_UPLOAD, "no such upload", null);
        }
        JSONArray parts = body.optJSONArray("parts");
        if (parts == null || parts.length() != upload.parts.size()) {
            return Reply.envelope(CODE_PARTS_MISMATCH, "parts do not match", null);
        }
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            byte[] bytes = upload.parts.get(i + 1);
            if (part.optInt("part_number") != i + 1 || bytes == null || !md5(bytes).equals(part.optString("etag"))) {
                return Reply.envelope(CODE_PARTS_MISMATCH, "parts do not match", null);
            }
            file.write(bytes);
        }
        uploads.remove(body.optString("upload_id"));
        return Reply.envelope(0, "", new JSONObject().put("url", store(upload.filename, file.toByteArray()))
                .put("size", file.size()).toString());
    }

    private static Reply abortUpload(Request request) throws Exception {
        JSONObject body = new JSONObject(request.bodyString());
        Upload upload = uploads.get(body.optString("upload_id"));
        if (upload == null || !upload.token.equals(body.optString("token"))) {
            return Reply.envelope(CODE_NO_UPLOAD, "no such upload", null);
        }
        uploads.remove(body.optString("upload_id"));
        return Reply.envelope(0, "", null);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The fields of a multipart/form-data body by name (a file's field holds its bytes). */
    private static Map<String, byte[]> multipart(Request request) {
        Map<String, byte[]> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(request.headers.getOrDefault("content-type", ""));
        if (!boundary.find()) {
            return fields;
        }
        // ISO-8859-1 keeps one char per byte, so the parts' bytes come back unchanged.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote("--" + boundary.group(1).trim()))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (!part.startsWith("\r\n") || headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            Matcher field = name.matcher(part.substring(0, headersEnd));
            if (field.find()) {
                String content = part.substring(headersEnd + 4, part.length() - 2);
                fields.put(field.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return fields;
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
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A web app's page: it declares the JavaScript bridge and names the game and player; without
     * a game id it is a 400 page.
     */
    static Reply webAppPage(String title, Request request) {
        String gameId = request.query.getOrDefault("game_id", "");
        String userId = request.query.getOrDefault("user_id", "");
        int status = gameId.isEmpty() ? 400 : 200;
        String body = gameId.isEmpty() ? "<p>game_id missing</p>"
                : "<p>Game " + html(gameId) + ", player " + html(userId) + "</p>";
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"gpc_jsbridge_v1\" content=\"1\"><title>" + html(title) + "</title></head>"
                + "<body><h1>" + html(title) + "</h1>" + body + "</body></html>";
        return Reply.of(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
