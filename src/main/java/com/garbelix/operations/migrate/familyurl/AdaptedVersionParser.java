package com.garbelix.operations.migrate.familyurl;

import com.garbelix.operations.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns the family configuration text (TOML: "[section]" lines and "key = value" lines, values
 * being strings, numbers, booleans or arrays of them, "#" comments) into the JSON that FamilyConf
 * reads, one object per section, e.g. {"_":{"version":"1"},"family":{...},"system":{...}}.
 */
public class AdaptedVersionParser {

    private static final String TAG = "AdaptedVersionParser";

    /**
     * Returns "" when a line cannot be read.
     */
    public String parse(String text) {
        JSONObject root = new JSONObject();
        // Key lines that come before any "[section]" line go into the root object.
        JSONObject section = root;
        try {
            // Splits on LF or CRLF, so files edited on Windows parse the same way.
            for (String raw : text.split("\\r?\\n")) {
                String line = raw.trim();
                // Only whole-line "#" comments are skipped here.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A repeated section name replaces the earlier section, since put overwrites.
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new JSONObject();
                    root.put(line.substring(1, line.length() - 1).trim(), section);
                    continue;
                }
                int eq = line.indexOf('=');
                // eq <= 0 covers both a line with no "=" and a line with an empty key, such as "=
                // 1".
                if (eq <= 0) {
                    LogUtils.e(TAG, "invalid line:" + line);
                    return "";
                }
                // An empty value, as in "a =", makes nextValue throw, and the whole result becomes
                // "".
                String key = line.substring(0, eq).trim();
                // TOML strings, numbers, booleans and arrays are written as JSON writes them.
                Object value = new JSONTokener(line.substring(eq + 1).trim()).nextValue();
                // Inline tables and null are refused, and one bad line voids the whole document.
                // An unquoted word, such as a = abc, passes as the string "abc".
                if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof JSONArray)) {
                    LogUtils.e(TAG, "invalid value:" + line);
                    return "";
                }
                // A repeated key within a section keeps its last value.
                section.put(key, value);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "parse error", e);
            return "";
        }
        return root.toString();
    }
}
