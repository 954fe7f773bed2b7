/*
 * Sends the player's mail on a thread of its own and reports the outcome to the engine as message
 * 10025. sendEmail checks the request, builds the form body on the caller's thread, then starts a
 * thread that runs post and passes its MsgLocSendingIoResponse to MsgMgr.sendMessage. post turns
 * every outcome into one response, whether the service answers, the HTTP status is an error or an
 * exception is thrown.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a mail of the player through the game's mail service: an HTTP POST of the form g_id,
 * iggid, email, title, content to the URL the game gives. The service's answer
 * ({"error":{"code":..,"message":..}}) goes back to the engine as MsgLocSendingIoResponse.
 */
public class SendingIO {
    private static final String TAG = "SendingIO";
    /**
     * Applies to the connect and, separately, to each read.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Starts the request off the calling thread; false, with nothing sent, when the request has no
     * URL, no address or no text.
     */
    public boolean sendEmail(Activity activity, final MsgLocSendingIoRequest msg) {
        // The title may be missing; it goes out as an empty value.
        if (isEmpty(msg.strUrl) || isEmpty(msg.strEmail) || isEmpty(msg.strContent)) {
            Log.w(TAG, "sendEmail: url, email and content are needed");
            return false;
        }
        // Uri.Builder percent-encodes each value, and getEncodedQuery returns the pairs without a
        // leading "?", which is the urlencoded body; e.g. content "hi you" becomes
        // content=hi%20you.
        final String form = new Uri.Builder()
                .appendQueryParameter("g_id", orEmpty(HandlerMisc.getGameId()))
                .appendQueryParameter("iggid", orEmpty(HandlerMisc.getInstance().getCurrentIggId()))
                .appendQueryParameter("email", msg.strEmail)
                .appendQueryParameter("title", orEmpty(msg.strTitle))
                .appendQueryParameter("content", msg.strContent)
                .build().getEncodedQuery();
        // Android does not allow network calls on the main thread, so the request and the message
        // to the engine both run on this thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MsgMgr.getInstance().sendMessage(post(msg.strUrl, form));
            }
        }, TAG);
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        // True means only that the request started; the result arrives later as message 10025.
        return true;
    }

    private MsgLocSendingIoResponse post(String url, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For a status of 400 or more the error stream is read so that the service's JSON
            // still reaches the engine; a null stream leaves the body empty and parsing fails
            // below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            // The body must be a JSON object that holds an "error" object with an int "code";
            // "message" is optional and becomes "" when absent.
            JSONObject error = new JSONObject(body.toString("UTF-8")).getJSONObject("error");
            return new MsgLocSendingIoResponse(error.getInt("code"), error.optString("message"));
        } catch (Exception e) {
            Log.w(TAG, "HttpPost sendEmail failed", e);
            // Any failure is reported as code 1; String.valueOf turns an exception with no message
            // into "null".
            return new MsgLocSendingIoResponse(1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
