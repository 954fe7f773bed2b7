package com.garbelix.operations.service.bean;

import android.text.TextUtils;

import com.garbelix.operations.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where customer service forwards the player: the page's URL.
 */
public class GotoForwardResult {

    private static final String TAG = "GotoForwardResult";

    /**
     * Set only by create, and never empty there.
     */
    private String url;

    /**
     * From the "data" of the answer, {"url": "..."}; null when it is not JSON or names no URL.
     */
    public static GotoForwardResult create(String data) {
        try {
            JSONObject object = new JSONObject(data);
            // optString gives an empty string when url is missing, so one check covers both a
            // missing and an empty URL.
            String url = object.optString("url");
            if (TextUtils.isEmpty(url)) {
                LogUtils.e(TAG, "no url in:" + data);
                return null;
            }
            GotoForwardResult result = new GotoForwardResult();
            result.url = url;
            return result;
        } catch (JSONException e) {
            LogUtils.e(TAG, "invalid data:" + data, e);
            // Bad JSON also gives null. The caller never sees the exception.
            return null;
        }
    }

    public String getUrl() {
        return url;
    }
}
