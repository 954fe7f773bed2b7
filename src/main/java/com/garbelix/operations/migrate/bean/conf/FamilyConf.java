/*
 * Parses a JSON configuration string into a Family and an Apis object, but only when its "_"
 * object carries version "1". Empty input, a JSON error or a version mismatch leaves the affected
 * fields null, which is why callers check isFamilyConfDataError before using the getters.
 */
package com.garbelix.operations.migrate.bean.conf;

import android.text.TextUtils;

import com.garbelix.operations.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyConf {
    private static final String TAG = "FamilyConf";
    private static final String VERSION = "1";
    private Apis apis;
    private Family family;

    /**
     * Returns without setting anything on empty input, so both fields stay null and
     * isFamilyConfDataError reports true.
     */
    public FamilyConf(String json) {
        if (TextUtils.isEmpty(json)) {
            LogUtils.e(TAG, "json is null.");
            return;
        }
        LogUtils.d(TAG, "create FamilyConf ,json is : " + json);
        try {
            JSONObject object = new JSONObject(json);
            // Each section is optional here: a missing "family" or "system" key only leaves that
            // field null.
            if (verifyVersion(object)) {
                if (!object.isNull("family")) {
                    this.family = Family.createFamily(object.getJSONObject("family"));
                }
                if (!object.isNull("system")) {
                    this.apis = Apis.createApis(object.getJSONObject("system"));
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
        }
    }

    /**
     * Example: {"_":{"version":"2"}} logs the mismatch and returns false, and a missing "_" or
     * "version" key also returns false.
     */
    private boolean verifyVersion(JSONObject object) {
        try {
            if (object.isNull("_")) {
                return false;
            }
            JSONObject versionObj = object.getJSONObject("_");
            if (versionObj.isNull("version")) {
                return false;
            }
            String curVer = versionObj.getString("version");
            LogUtils.d(TAG, "VERSION1 ;parse version: " + curVer);
            if (VERSION.equals(curVer)) {
                return true;
            }
            LogUtils.e(TAG, "verifyVersion error;parse version:" + curVer);
            return false;
        } catch (JSONException e) {
            LogUtils.e(TAG, "verifyVersion JSONException", e);
            return false;
        }
    }

    public Apis getApis() {
        return this.apis;
    }

    public Family getFamily() {
        return this.family;
    }

    /**
     * True when either section is absent, so a caller that accepts the object can dereference both
     * getters.
     */
    public boolean isFamilyConfDataError() {
        if (getFamily() == null) {
            return true;
        }
        return getApis() == null;
    }

    public void setApis(Apis apis) {
        this.apis = apis;
    }

    public void setFamily(Family family) {
        this.family = family;
    }
}
