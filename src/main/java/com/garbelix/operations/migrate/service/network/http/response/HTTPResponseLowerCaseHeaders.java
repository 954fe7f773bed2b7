package com.garbelix.operations.migrate.service.network.http.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The response headers keyed by lower-case name, with every value of each name.
 */
public class HTTPResponseLowerCaseHeaders {

    /**
     * Keys are lower-cased with Locale.US, so lookups do not depend on the device locale (e.g.
     * Turkish dotless i).
     */
    private final Map<String, List<String>> headers = new HashMap<>();

    public HTTPResponseLowerCaseHeaders(HTTPResponseHeaders responseHeaders) {
        if (responseHeaders == null) {
            // Null headers give an empty view: lookups return null or an empty list.
            return;
        }
        for (Map.Entry<String, List<String>> entry : responseHeaders.getOriginalHeaders().entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey().toLowerCase(Locale.US);
            List<String> values = headers.get(key);
            if (values == null) {
                values = new ArrayList<>();
                headers.put(key, values);
            }
            // Names differing only in case merge into one list here, unlike the one-value view.
            // e.g. "Set-Cookie" and "set-cookie" keep both values.
            values.addAll(entry.getValue());
        }
    }

    /**
     * The first value of the header, or null when it is absent.
     */
    public String getHeaderWithLowerCaseKey(String key) {
        List<String> values = getHeadersWithLowerCaseKey(key);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Every value of the header; empty when it is absent.
     */
    public List<String> getHeadersWithLowerCaseKey(String key) {
        if (key == null) {
            return new ArrayList<>();
        }
        List<String> values = headers.get(key.toLowerCase(Locale.US));
        // Returns a copy, so callers cannot change the stored values.
        return values != null ? new ArrayList<>(values) : new ArrayList<String>();
    }
}
