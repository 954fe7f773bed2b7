// Stand-in for the SDK's platform servers (app config, account, push, payment, translation, storage, customer
// service...): one small HTTP server on 127.0.0.1 that answers the paths the code calls, keeps what it is sent in
// memory and computes each answer from the request. Each area adds its paths in a Routes class of its own.
package com.garbelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The port that the app's settings (assets) name. */
    public static final int PORT = 17990;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static final List<Request> received = new CopyOnWriteArrayList<>();

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        /** Header names in lower case. */
        public Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        public String bodyString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The fields of a form-encoded body. */
        public Map<String, String> form() {
            return parseQuery(bodyString());
        }
    }

    public static class Reply {
        public int status = 200;
        public String contentType = "application/json";
        public Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        public static Reply of(int status, String contentType, byte[] body) {
            Reply reply = new Reply();
            reply.status = status;
            reply.contentType = contentType;
            reply.body = body;
            return reply;
        }

        public static Reply json(int status, String json) {
            return of(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        /** The platform envelope: {"error":{"code":..,"message":..},"data":..}; data is JSON text. */
        public static Reply envelope(int code, String message, String data) {
            return json(200, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"},\"data\":"
                    + (data == null ? "null" : data) + "}");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Another test run on this machine may hold the port for a while: wait for it.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (java.net.BindException e) {
                if (attempt >= 180) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        server.createContext("/", StandInServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        OperationsRoutes.register();
        AppConfigRoutes.register();
        WebRoutes.register();
        AccountRoutes.register();
        TranslateComplianceRoutes.register();
        FeatureRoutes.register();
        EventRoutes.register();
        PushRoutes.register();
        GameRoutes.register();
        PaymentRoutes.register();
        StorePaymentRoutes.register();
    }

    /** Answers every request whose path starts with the prefix (the longest prefix wins). */
    public static void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    /** The requests received so far whose path starts with the prefix, oldest first. */
    public static List<Request> received(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request request : received) {
            if (request.path.startsWith(pathPrefix)) {
                list.add(request);
            }
        }
        return list;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = parseQuery(exchange.getRequestURI().getRawQuery());
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        request.body = readAll(exchange.getRequestBody());
        received.add(request);

        Route route = null;
        String matched = "";
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            if (request.path.startsWith(entry.getKey()) && entry.getKey().length() > matched.length()) {
                matched = entry.getKey();
                route = entry.getValue();
            }
        }
        Reply reply;
        try {
            reply = route == null ? Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}")
                    : route.handle(request);
        } catch (Exception e) {
            reply = Reply.json(500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        boolean noBody = reply.status == 304 || reply.status == 204 || "HEAD".equals(request.method);
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
