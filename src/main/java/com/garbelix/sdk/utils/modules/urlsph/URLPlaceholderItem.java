package com.garbelix.sdk.utils.modules.urlsph;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A URL template of the primary app config ("urls_ph"): the base URL and the names of the
 * placeholders whose values become its query parameters, e.g.
 * {"url": "https://pay.example/qrcode", "params": ["GPC_USER_ID", "TRADE_TYPE"]}.
 */
public class URLPlaceholderItem {
    private final String url;
    private final List<String> params;

    private URLPlaceholderItem(String url, List<String> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * Throws when "url" is missing; a missing "params" means no placeholders.
     */
    public static URLPlaceholderItem createFromJson(JSONObject json) throws JSONException {
        // Throws when "url" is absent, so a config item without it fails to parse.
        String url = json.getString("url");
        List<String> params = new ArrayList<>();
        // optJSONArray also gives null when "params" is not an array, so a wrong type likewise
        // means no placeholders.
        JSONArray array = json.optJSONArray("params");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                params.add(array.getString(i));
            }
        }
        return new URLPlaceholderItem(url, params);
    }

    public String getUrl() {
        return url;
    }

    public List<String> getParams() {
        // The stored list itself, not a copy; changes to it reach the item.
        return params;
    }
}
