/*
 * Wraps a message JSON object and reads string values from it by dot-separated paths. The update,
 * mandatory-update and on-login texts are separate fields that only their setters fill.
 */
package com.garbelix.sdk.bean;

import android.text.TextUtils;

import com.garbelix.util.LogUtils;

import org.json.JSONObject;

public class GPCGameAnnouncements {

    private static final String TAG = "GPCGameAnnouncements";
    protected JSONObject messageJsonObject;
    private String update;
    private String mandatoryUpdate;
    private String onLogin;

    public GPCGameAnnouncements(JSONObject messageJsonObject) {
        this.messageJsonObject = messageJsonObject;
    }

    public String getCustomized(String rule) {
        String result = null;

        try {
            if (TextUtils.isEmpty(rule)) {
                return null;
            }

            // Each part except the last descends into a nested object, and the last is read as a
            // string; e.g. "login.text" reads the text key inside login.
            String[] list = rule.split("\\.");
            if (list.length > 0) {
                JSONObject currentObj = messageJsonObject;
                for (int i = 0; i < list.length; i++) {
                    String part = list[i];
                    // A missing or null part stops the walk with result still null, because result
                    // is only set at the last part.
                    if (currentObj.isNull(part)) {
                        LogUtils.w(TAG, "unknow part:" + part + ", please check Customized rule:" + rule);
                        break;
                    }

                    if (i + 1 >= list.length) {
                        result = currentObj.getString(part);
                    } else {
                        currentObj = currentObj.getJSONObject(part);
                    }
                }
            } else {
                // Reached only when the rule is all dots, e.g. "..", which split turns into an
                // empty array, so the whole rule is looked up as one key.
                if (!messageJsonObject.isNull(rule)) {
                    result = messageJsonObject.getString(rule);
                }
            }
        } catch (Exception e) {
            // A part that is not an object, or a null messageJsonObject, ends here and null is
            // returned.
            LogUtils.w(TAG, "", e);
        }

        return result;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getMandatoryUpdate() {
        return mandatoryUpdate;
    }

    public void setMandatoryUpdate(String mandatoryUpdate) {
        this.mandatoryUpdate = mandatoryUpdate;
    }

    public String getOnLogin() {
        return onLogin;
    }

    public void setOnLogin(String onLogin) {
        this.onLogin = onLogin;
    }
}
