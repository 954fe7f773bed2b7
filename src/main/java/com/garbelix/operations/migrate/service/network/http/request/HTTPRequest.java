/*
 * Describes one HTTP request as plain data that a client later sends. Builder gathers the URL,
 * method, headers, body, delegates and config, and build() hands those references to the private
 * constructor. newBuilder() goes the other way: it seeds a fresh Builder from a built request so a
 * variant can be made, copying only the header entries and sharing everything else. The URL and
 * headers stay replaceable after build through their setters. Query strings are URL-encoded as
 * UTF-8 by the static helpers.
 */
package com.garbelix.operations.migrate.service.network.http.request;

import com.garbelix.operations.migrate.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request. Build it with {@link Builder}; {@link #newBuilder()} starts a copy with its
 * own headers.
 */
public class HTTPRequest {

    private static final String TAG = "HTTPRequest";

    private URL url;
    private String method;
    private HTTPRequestHeaders headers;
    private HTTPRequestBody body;
    private HTTPRequestHeadersDelegate headersDelegate;
    private HTTPRequestWriteListener writeListener;
    private HTTPRequestConfig httpRequestConfig;
    /**
     * False unless setEnableDoOutput(true) is called; the request config's cache and I/O flags
     * only matter when it is set.
     */
    private boolean enableDoOutput;

    private HTTPRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // The builder's own headers object is taken, not copied, so headers added through the same
        // builder after build() show up on this request too.
        this.headers = builder.headers;
        this.body = builder.body;
        this.headersDelegate = builder.headersDelegate;
        this.writeListener = builder.writeListener;
        this.httpRequestConfig = builder.requestConfig;
        this.enableDoOutput = builder.enableDoOutput;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public HTTPRequestHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HTTPRequestHeaders headers) {
        this.headers = headers;
    }

    public HTTPRequestBody getBody() {
        return body;
    }

    public HTTPRequestHeadersDelegate getHeadersDelegate() {
        return headersDelegate;
    }

    public HTTPRequestWriteListener getWriteListener() {
        return writeListener;
    }

    public HTTPRequestConfig getHttpRequestConfig() {
        return httpRequestConfig;
    }

    public boolean enableDoOutput() {
        return enableDoOutput;
    }

    /**
     * A builder holding this request's values, with a copy of its headers, so that changes to the
     * headers of the new request leave this one alone.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        builder.method = method;
        if (headers != null) {
            builder.headers.addHeaders(headers.getHeaders());
        }
        // Body, delegate, listener and config are shared with this request; a stream body, for
        // one, is drained by whichever request writes it first.
        builder.body = body;
        builder.headersDelegate = headersDelegate;
        builder.writeListener = writeListener;
        builder.requestConfig = httpRequestConfig;
        builder.enableDoOutput = enableDoOutput;
        return builder;
    }

    public static class Builder {

        private URL url;
        /**
         * Requests default to GET when method() is never called.
         */
        private String method = "GET";
        /**
         * Each builder starts with its own empty header map, which newBuilder fills.
         */
        private HTTPRequestHeaders headers = new HTTPRequestHeaders();
        private HTTPRequestBody body;
        private HTTPRequestHeadersDelegate headersDelegate;
        private HTTPRequestWriteListener writeListener;
        private HTTPRequestConfig requestConfig;
        private boolean enableDoOutput;

        public Builder() {
        }

        /**
         * A malformed URL leaves the request without a URL.
         */
        public Builder url(String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                Log.e(TAG, "invalid url:" + url, e);
                // The error is only logged: build() still succeeds and yields a request whose
                // getUrl() is null.
                this.url = null;
            }
            return this;
        }

        /**
         * The URL with the query parameters appended.
         */
        public Builder url(String url, Map<String, String> query) {
            return url(urlAppendQuery(url, query));
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            // putAll keeps the first position of a repeated name but the latest value; a null map
            // adds nothing.
            this.headers.addHeaders(headers);
            return this;
        }

        /**
         * The Accept-Encoding header, e.g. "identity" to have the server describe the uncompressed
         * resource.
         */
        public Builder acceptEncoding(String acceptEncoding) {
            this.headers.addHeader("Accept-Encoding", acceptEncoding);
            return this;
        }

        public Builder body(HTTPRequestBody body) {
            this.body = body;
            return this;
        }

        public Builder headersDelegate(HTTPRequestHeadersDelegate headersDelegate) {
            this.headersDelegate = headersDelegate;
            return this;
        }

        public Builder writeListener(HTTPRequestWriteListener writeListener) {
            this.writeListener = writeListener;
            return this;
        }

        public Builder requestConfig(HTTPRequestConfig requestConfig) {
            this.requestConfig = requestConfig;
            return this;
        }

        public Builder setEnableDoOutput(boolean enableDoOutput) {
            this.enableDoOutput = enableDoOutput;
            return this;
        }

        public HTTPRequest build() {
            return new HTTPRequest(this);
        }

        /**
         * Appends the URL-encoded query to url with '?' (or '&' when url has a query already).
         */
        public static String urlAppendQuery(String url, Map<String, String> query) {
            if (url == null || query == null || query.isEmpty()) {
                return url;
            }
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Entries with a null key are dropped and a null value is sent as an empty one,
                // e.g. {k=null} gives "k=".
                if (entry.getKey() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(encode(entry.getKey())).append('=')
                        .append(encode(entry.getValue() == null ? "" : entry.getValue()));
            }
            // Every key was null, so the URL is returned unchanged rather than with a bare '?'.
            if (builder.length() == 0) {
                return url;
            }
            return url + (url.contains("?") ? "&" : "?") + builder;
        }

        private static String encode(String value) {
            try {
                // UTF-8 is a charset every Java platform must support, so the raw-value fallback
                // below is not expected to run.
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "", e);
                return value;
            }
        }
    }
}
