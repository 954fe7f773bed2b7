package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.net.Uri;
import android.util.Log;

import com.syvitia.bzbee.magiccarddeluxe.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {
    private static final String TAG = "NetTool";
    private static final int TIMEOUT_MS = 15000;

    /**
     * GETs the URL and returns the body read with the charset; null when the request fails or the
     * answer is not 200. Blocking. A host that the game's settings map to another base URL (see
     * Config.getHostBase) is reached there.
     */
    public static String getHtml(String url, String charset) {
        HttpURLConnection connection = null;
        try {
            // The host mapping is applied before connecting; the log lines still show the URL as
            // asked.
            connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // HttpURLConnection follows same-protocol redirects by itself, so the status is that
            // of the final answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "getHtml " + connection.getResponseCode() + " " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // The charset name must be known to the runtime; otherwise the exception lands in
                // the catch and the call gives null.
                return out.toString(charset);
            }
        } catch (Exception e) {
            Log.w(TAG, "getHtml failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The URL with its scheme and host replaced by the base URL the settings give that host. */
    static String resolve(String url) {
        Uri uri = Uri.parse(url);
        // A URL with no host, such as a relative one, is returned unchanged.
        String base = uri.getHost() == null ? null : Config.getHostBase(uri.getHost());
        if (base == null) {
            return url;
        }
        String authority = uri.getEncodedAuthority();
        // The cut is made at the first occurrence of the encoded authority. The rest (path, query,
        // fragment) is kept exactly as written.
        return base + url.substring(url.indexOf(authority) + authority.length());
    }
}
