/*
 * Wraps an announcement JSON object and reads string values from it by dotted path. The three
 * plain string fields are only set and read through their accessors.
 */
package com.garbelix.operations.migrate.bean;

import android.text.TextUtils;

import com.garbelix.operations.migrate.utils.Log;

import org.json.JSONObject;

public class GameAnnouncements {
    private static final String TAG = "GameAnnouncements";
    /**
     * A null here makes every getCustomized lookup throw, which is caught and gives null.
     */
    protected JSONObject messageJsonObject = null;

    private String mandatoryUpdate;
    private String onLogin;
    private String update;

    public GameAnnouncements(JSONObject jsonObject) {
        this.messageJsonObject = jsonObject;
    }

    /**
     * Walks the path one key at a time, descending into nested objects, and returns the string at
     * the last key; for "a.b", "a" must be an object that holds "b". A key that is missing or JSON
     * null stops the walk with a warning and gives null. Any other JSON failure is caught, logged
     * and also gives null. A null or empty path gives null.
     */
    public String getCustomized(String path) {
        String result = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                String[] pathArray = path.split("\\.");
                if (pathArray.length > 0) {
                    JSONObject visitTarget = this.messageJsonObject;
                    for (int i = 0; i < pathArray.length; i++) {
                        String key = pathArray[i];
                        if (visitTarget.isNull(key)) {
                            Log.w(TAG, "unknow part:" + key + ", please check Customized rule:" + path);
                            break;
                        }
                        if (i + 1 >= pathArray.length) {
                            result = visitTarget.getString(key);
                        } else {
                            visitTarget = visitTarget.getJSONObject(key);
                        }
                    }
                } else {
                    // Reached only when splitting yields no parts, as for a path made of dots
                    // alone, so the whole path is used as a single key.
                    if (!this.messageJsonObject.isNull(path)) {
                        result = this.messageJsonObject.getString(path);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }

        return result;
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

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }
}
