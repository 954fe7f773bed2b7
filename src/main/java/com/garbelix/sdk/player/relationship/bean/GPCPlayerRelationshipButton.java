/*
 * Holds a button's label from "name" and its click id from "id", parsed from a JSON object.
 */
package com.garbelix.sdk.player.relationship.bean;

import com.garbelix.util.LogUtils;

import org.json.JSONObject;

public class GPCPlayerRelationshipButton {
    public static final String TAG = "GPCPlayerRelationshipButton";

    public String localizedLabel;
    public String clickId;

    /**
     * Keys that are absent or JSON null leave their fields null. A null argument or parse error is
     * logged and the partly filled button is returned.
     */
    public static GPCPlayerRelationshipButton fromJSONObject(JSONObject o) {
        GPCPlayerRelationshipButton relationshipButton = new GPCPlayerRelationshipButton();
        try {
            if (!o.isNull("name")) {
                relationshipButton.setLocalizedLabel(o.getString("name"));
            }

            if (!o.isNull("id")) {
                relationshipButton.setClickId(o.getString("id"));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "fromJSONObject", e);
        }
        return relationshipButton;
    }

    public String getClickId() {
        return clickId;
    }

    public String getLocalizedLabel() {
        return localizedLabel;
    }

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }

    public void setLocalizedLabel(String localizedLabel) {
        this.localizedLabel = localizedLabel;
    }
}
