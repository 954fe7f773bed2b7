package com.garbelix.sdk.agreementsigning.bean;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An agreement (terms, privacy policy...) in the version the player agreed to.
 */
public class GPCAgreement {
    private String id;
    private String version;
    /**
     * 0 when the JSON has no innerVersion or it is not a number.
     */
    private int innerVersion;

    /**
     * From {"id", "version", "innerVersion"}; null without an id.
     */
    public static GPCAgreement createFromJson(JSONObject json) {
        // Only the id is required: a missing version reads as "" and a missing innerVersion as 0.
        if (json == null || TextUtils.isEmpty(json.optString("id"))) {
            return null;
        }
        GPCAgreement agreement = new GPCAgreement();
        agreement.id = json.optString("id");
        agreement.version = json.optString("version");
        agreement.innerVersion = json.optInt("innerVersion");
        return agreement;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public int getInnerVersion() {
        return innerVersion;
    }
}
