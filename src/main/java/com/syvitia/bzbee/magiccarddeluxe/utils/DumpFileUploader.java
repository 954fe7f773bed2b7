/*
 * A single background thread runs every job of the one shared instance, so calls to
 * uploadDumpFiles return at once and then run one after another. Each job lists the directory and
 * uploads its files in name order. upload writes the multipart body by hand, streaming the file,
 * and then reads the JSON answer. A file is deleted only when upload returns true.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the engine's crash dumps: each file of the dump directory is posted to the upload URL
 * as a multipart form (field "file"), one upload at a time on a background thread, and deleted
 * once the server has taken it (HTTP 200 and error code 0). A file that fails stays for the next
 * upload.
 */
public class DumpFileUploader {
    private static final String TAG = "DumpFileUploader";
    private static final int TIMEOUT_MS = 30000;

    private static DumpFileUploader s_Instance;

    /**
     * With one thread, two queued scans of the same directory never run at once, so a file is
     * never posted by two jobs together; the daemon flag keeps the thread from holding the process
     * open.
     */
    private final ExecutorService m_Executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized DumpFileUploader getInstance() {
        if (s_Instance == null) {
            s_Instance = new DumpFileUploader();
        }
        return s_Instance;
    }

    public void uploadDumpFiles(final String dir, final String url) {
        m_Executor.execute(() -> {
            // The filter keeps regular files, so subdirectories are skipped; listFiles returns
            // null when the path is not a readable directory, and then the job just ends.
            File[] files = new File(dir).listFiles(File::isFile);
            if (files == null) {
                return;
            }
            // File sorts by path name, so the dumps go up in name order.
            Arrays.sort(files);
            for (File file : files) {
                if (upload(file, url)) {
                    // A file whose delete fails stays in the directory and is posted again on the
                    // next call.
                    if (!file.delete()) {
                        Log.w(TAG, "uploaded, but not deleted: " + file);
                    }
                }
            }
        });
    }

    private boolean upload(File file, String url) {
        // The boundary is "----dump" plus the 32 hex digits of a random UUID with its dashes
        // removed, which makes it unlikely to occur inside the dump bytes.
        String boundary = "----dump" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The file is copied in 8 KB chunks instead of being read whole; closing both streams
            // here ends the request body before the response is asked for.
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // The final boundary, with its trailing "--", ends the one part.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts as taken; any other status, even another 2xx, fails without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "upload " + file.getName() + ": HTTP " + connection.getResponseCode());
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            // A body that has no "error" object or int "code" throws JSONException, which is
            // caught below as a failure, so the file is kept.
            int code = new JSONObject(body.toString("UTF-8")).getJSONObject("error").getInt("code");
            if (code != 0) {
                Log.w(TAG, "upload " + file.getName() + ": error " + code);
            }
            return code == 0;
        } catch (Exception e) {
            Log.w(TAG, "upload " + file.getName() + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
