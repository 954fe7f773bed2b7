/*
 * Turns text into request bytes once, at construction. The map constructor builds a URL-encoded
 * form string, the string constructor takes text as it is, and each picks its own UTF-8 content
 * type. length() and readBytes both use those cached bytes, so the declared length matches what is
 * written.
 */
package com.garbelix.operations.migrate.service.network.http.request;

import com.garbelix.operations.migrate.utils.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A text body: either a form (the parameters URL-encoded as key=value pairs joined by '&') or a
 * string sent as it is.
 */
public class HTTPRequestStringBody extends HTTPRequestBody {

    private static final String TAG = "HTTPRequestStringBody";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";

    private final String content;
    private final byte[] bytes;

    public HTTPRequestStringBody(Map<String, String> params) {
        super(FORM_CONTENT_TYPE);
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null keys are skipped and null values become empty, so {a="x y", b=null} gives
                // "a=x+y&b=".
                if (entry.getKey() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(encode(entry.getKey())).append('=')
                        .append(encode(entry.getValue() == null ? "" : entry.getValue()));
            }
        }
        content = builder.toString();
        // A null or empty map leaves an empty form with length 0.
        bytes = content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The string is sent as its UTF-8 bytes; a null string gives an empty body.
     */
    public HTTPRequestStringBody(String content) {
        super(TEXT_CONTENT_TYPE);
        this.content = content == null ? "" : content;
        // Length counts UTF-8 bytes, not characters: "é" is one char but two bytes.
        bytes = this.content.getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        try {
            // UTF-8 always exists on Java, so the raw value is not expected to be returned.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
            return value;
        }
    }

    public String getContent() {
        return content;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException {
        out.write(bytes);
        // The whole body went out in one write, so progress jumps straight to 100.
        if (listener != null) {
            listener.onWritePercent(100);
        }
    }
}
