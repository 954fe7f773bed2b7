package com.garbelix.operations.migrate.bean.conf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The "system" section of the family configuration: the API gateway prefixes ("apis", full
 * addresses such as "https://host") and the signing key ("secret_key").
 */
public class Apis {

    /**
     * Never null: the list stays empty when "apis" is missing or is not an array.
     */
    private final List<String> prefixes = new ArrayList<>();
    private String secretKey;

    public static Apis createApis(JSONObject object) {
        Apis apis = new Apis();
        JSONArray array = object.optJSONArray("apis");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that read as "" are skipped. Duplicates are kept, in array order.
                String prefix = array.optString(i);
                if (!prefix.isEmpty()) {
                    apis.prefixes.add(prefix);
                }
            }
        }
        // optString gives "" rather than null when "secret_key" is missing.
        apis.secretKey = object.optString("secret_key");
        return apis;
    }

    public List<String> getPrefixes() {
        return prefixes;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
