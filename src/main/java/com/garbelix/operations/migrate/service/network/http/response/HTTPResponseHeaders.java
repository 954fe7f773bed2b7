package com.garbelix.operations.migrate.service.network.http.response;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The response headers as the connection gives them (one name, many values), and parsed to one
 * value per name. Header names are matched without regard to case, as HTTP defines them.
 */
public class HTTPResponseHeaders {

    private Map<String, List<String>> originalHeaders = Collections.emptyMap();
    /**
     * Case-insensitive order, so get("content-type") finds "Content-Type".
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * get() reads only what parseHeaderFileds last built, so call it after this.
     */
    public void setOriginalHeaders(Map<String, List<String>> originalHeaders) {
        // null is stored as an empty map, so parsing and the lower-case view never meet null.
        this.originalHeaders = originalHeaders != null ? originalHeaders : Collections.<String, List<String>>emptyMap();
    }

    /**
     * Package-private. It is read by HTTPResponseLowerCaseHeaders to keep every value of a name.
     */
    Map<String, List<String>> getOriginalHeaders() {
        return originalHeaders;
    }

    /**
     * Fills the one-value view from the original headers: the first value of each name. The
     * status line, which the connection lists under a null name, is left out.
     */
    public void parseHeaderFileds() {
        // Cleared first, so parsing again after new original headers leaves nothing stale.
        headers.clear();
        for (Map.Entry<String, List<String>> entry : originalHeaders.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // Names differing only in case are one key here. The first one met wins and later ones
            // are dropped.
            if (!headers.containsKey(entry.getKey())) {
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
        }
    }

    public String get(String name) {
        if (name == null) {
            return null;
        }
        return headers.get(name);
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
