/*
 * Encodes the form parameters once, in the constructor, into a string and its UTF-8 bytes, so
 * length() and every readBytes call use the same bytes. readBytes writes them in one call and then
 * reports 100 percent.
 */
package com.garbelix.sdk.service.network.http.request;

import com.garbelix.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A form body: the parameters URL-encoded as key=value pairs joined by '&'.
 */
public class HTTPRequestStringBody extends HTTPRequestBody {

    private static final String TAG = "HTTPRequestStringBody";
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    private final String content;
    private final byte[] bytes;

    public HTTPRequestStringBody(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null keys are skipped and null values sent as empty, so {a=1, b=null} becomes
                // "a=1&b=".
                if (entry.getKey() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Encoding keeps '&' and '=' inside values from splitting pairs: {q="a b&c"}
                // becomes "q=a+b%26c".
                builder.append(encode(entry.getKey())).append('=')
                        .append(encode(entry.getValue() == null ? "" : entry.getValue()));
            }
        }
        content = builder.toString();
        // URLEncoder output is plain ASCII, so the byte count equals the string length.
        bytes = content.getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "", e);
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
        if (listener != null) {
            // Only the final percent is reported, because all the bytes go out in a single write.
            listener.onWritePercent(100);
        }
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
}
