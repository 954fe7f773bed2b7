package com.garbelix.util;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class HttpParamsSigner {

    /**
     * Joins the parameters as "key=value" pairs in ascending key order with "&" and returns the
     * lower-case MD5 of that text, e.g. {b=2, a=1} signs "a=1&b=2".
     */
    public String signByOrderAsc(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts by String.compareTo, so "B" comes before "a". A null key throws, and a
        // null value is signed as "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            // Keys and values are joined as given, without URL encoding.
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // Empty params sign the MD5 of the empty string.
        return new MD5().getMD5ofStr(text.toString()).toLowerCase(Locale.US);
    }
}
