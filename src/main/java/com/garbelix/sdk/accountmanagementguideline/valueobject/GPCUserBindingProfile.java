package com.garbelix.sdk.accountmanagementguideline.valueobject;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One binding of the player's account: the login type (e.g. "googleplay"), the key the account
 * has there and the name to show for it.
 */
public class GPCUserBindingProfile {
    private String type;
    /**
     * False for a profile built by hand until setHasBound is called.
     */
    private boolean hasBound;
    private String key;
    private String displayName;

    /**
     * From a binding answer, {"error": ..., "data": {"type", "key", "label"}}.
     */
    public static GPCUserBindingProfile create(JSONObject response) throws JSONException {
        // getJSONObject and getString throw JSONException when data, type or key is missing. Only
        // label is optional.
        JSONObject data = response.getJSONObject("data");
        GPCUserBindingProfile profile = new GPCUserBindingProfile();
        profile.setType(data.getString("type"));
        // Always true here, because a profile made from a binding answer counts as bound.
        profile.setHasBound(true);
        profile.setKey(data.getString("key"));
        String label = data.optString("label");
        // optString gives "" for a missing label, so displayName stays null rather than empty.
        if (!TextUtils.isEmpty(label)) {
            profile.setDisplayName(label);
        }
        return profile;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isHasBound() {
        return hasBound;
    }

    public void setHasBound(boolean hasBound) {
        this.hasBound = hasBound;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
