// Stand-in server paths of the game app: the tracker's sign-up callback (/tracker/client_tracking_callback.php, the
// host the game's settings give the tracker), the game's mail service (/game/mail) and the crash-dump upload
// (/game/dump); and the game's primary app config on the config CDNs. What they are sent is kept in memory.
package com.garbelix.standin;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameRoutes {
    /** The name the game's settings (assets/game.properties, gpc.primary_app_config) give its primary app config. */
    public static final String PRIMARY_APP_CONFIG = "game_primary";

    /** A field that is needed is missing. */
    static final int CODE_BAD_REQUEST = 1;

    /** An uploaded dump: its file name and bytes. */
    public static final class Dump {
        public final String fileName;
        public final byte[] content;

        Dump(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }

    private static final List<Map<String, String>> trackings = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();
    private static final List<Dump> dumps = new CopyOnWriteArrayList<>();

    static void register() {
        AppConfigRoutes.putConfig(PRIMARY_APP_CONFIG, "{\"Messages\":{\"content\":{}},\"Update\":{}}");
        StandInServer.route("/tracker/client_tracking_callback.php", GameRoutes::tracking);
        StandInServer.route("/game/mail", GameRoutes::mail);
        StandInServer.route("/game/dump", GameRoutes::dump);
    }

    /** The sign-up reports the tracker took, oldest first (their query fields). */
    public static List<Map<String, String>> trackings() {
        return new ArrayList<>(trackings);
    }

    /** The mails the mail service took, oldest first (their form fields). */
    public static List<Map<String, String>> mails() {
        return new ArrayList<>(mails);
    }

    /** The dumps uploaded, oldest first. */
    public static List<Dump> dumps() {
        return new ArrayList<>(dumps);
    }

    private static Reply tracking(Request request) {
        Map<String, String> fields = request.query;
        for (String name : new String[]{"g_id", "iggid", "appsflyer_device_id", "client_date"}) {
            if (fields.getOrDefault(name, "").isEmpty()) {
                return error(CODE_BAD_REQUEST, name + " is required");
            }
        }
        if (!fields.get("client_date").matches("\\d+")) {
            return error(CODE_BAD_REQUEST, "client_date is not a time in seconds");
        }
        trackings.add(fields);
        return error(0, "");
    }

    private static Reply mail(Request request) {
        if (!"POST".equals(request.method)) {
            return Reply.json(405, "{\"error\":{\"code\":405,\"message\":\"POST only\"}}");
        }
        Map<String, String> fields = request.form();
        for (String name : new String[]{"g_id", "email", "content"}) {
            if (fields.getOrDefault(name, "").isEmpty()) {
                return error(CODE_BAD_REQUEST, name + " is required");
            }
        }
        mails.add(fields);
        return error(0, "sent");
    }

    /** A multipart/form-data body with a "file" part. */
    private static Reply dump(Request request) {
        String contentType = request.headers.getOrDefault("content-type", "");
        int at = contentType.indexOf("boundary=");
        if (!"POST".equals(request.method) || at < 0) {
            return error(CODE_BAD_REQUEST, "a multipart POST is needed");
        }
        String boundary = contentType.substring(at + "boundary=".length());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1))
                    .getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("filename=\"");
            if (headers.contains("name=\"file\"") && nameAt >= 0) {
                String fileName = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                dumps.add(new Dump(fileName, content));
                return error(0, "");
            }
            start = next + 2;
        }
        return error(CODE_BAD_REQUEST, "no file part");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Reply error(int code, String message) {
        return Reply.envelope(code, message, null);
    }
}
