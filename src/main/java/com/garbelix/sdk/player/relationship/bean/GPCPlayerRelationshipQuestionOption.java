/*
 * Holds one answer option of a question, with its label from "name" and its click id from "id".
 */
package com.garbelix.sdk.player.relationship.bean;

import com.garbelix.util.LogUtils;

import org.json.JSONObject;

public class GPCPlayerRelationshipQuestionOption {
    public static final String TAG = "GPCPlayerRelationshipQuestionOption";

    public String localizedLabel;
    public String clickId;

    /**
     * Keys that are absent or JSON null leave their fields null. A null argument or parse error is
     * logged and the partly filled option is returned, so callers never see an exception.
     */
    public static GPCPlayerRelationshipQuestionOption fromJSONObject(JSONObject o) {
        GPCPlayerRelationshipQuestionOption relationshipQuestionOption = new GPCPlayerRelationshipQuestionOption();
        try {
            if (!o.isNull("name")) {
                relationshipQuestionOption.setLocalizedLabel(o.getString("name"));
            }

            if (!o.isNull("id")) {
                relationshipQuestionOption.setClickId(o.getString("id"));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "fromJSONObject", e);
        }
        return relationshipQuestionOption;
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
