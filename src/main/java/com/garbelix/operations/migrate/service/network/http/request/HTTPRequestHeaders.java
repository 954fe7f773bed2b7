package com.garbelix.operations.migrate.service.network.http.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers of a request, in the order they were added.
 */
public class HTTPRequestHeaders {

    /**
     * Re-adding a name replaces its value but keeps its first position. Names are case-sensitive
     * here, so "Accept" and "accept" are two entries.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HTTPRequestHeaders() {
    }

    /**
     * The live map: changes to it change these headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    /**
     * Replaces all headers with the given ones.
     */
    public void setHeaders(Map<String, String> headers) {
        // Cleared first, so a null map leaves no headers at all.
        this.headers.clear();
        addHeaders(headers);
    }

    public String get(String key) {
        return headers.get(key);
    }

    public void remove(String key) {
        headers.remove(key);
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
