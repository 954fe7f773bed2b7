/*
 * Produces this SDK's name and version record, gathers the full list of SDK records through
 * JSDKMetaUtil, and converts such a list into a JSON array for reporting.
 */
package com.garbelix.sdk.utils.common;

import android.content.Context;

import com.garbelix.sdk.jarvis.utils.JSDKMeta;
import com.garbelix.sdk.jarvis.utils.JSDKMetaUtil;
import com.garbelix.util.VersionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKMetaUtil {
    private static final String TAG = "SDKMetaUtil";
    public static final String DEFAULT_SDK_META_NAME = "gpcsdk-android";
    /**
     * The version is the codebase version name, read once at class load.
     */
    public static final JSDKMeta SDK_META = new JSDKMeta(DEFAULT_SDK_META_NAME, VersionUtil.version.getCodebaseVersionName());

    public static List<JSDKMeta> getSDKMetas(Context sdkContext) {
        return JSDKMetaUtil.getSDKMetas(sdkContext, SDK_META);
    }

    public static JSONArray getJson(List<JSDKMeta> metas) throws JSONException {
        JSONArray sdkMetesJSONArray = new JSONArray();
        // A null or empty list yields one object keyed by the SDK name, {"gpcsdk-android":
        // version}, which has a different shape from the id/version objects built below.
        if (null == metas || metas.isEmpty()) {
            JSONObject metaJSON = new JSONObject();
            metaJSON.put(SDK_META.getName(), SDK_META.getVersion());
            sdkMetesJSONArray.put(metaJSON);
            return sdkMetesJSONArray;
        }
        // Each record becomes {"id": name, "version": version}, and list order is kept.
        for (JSDKMeta meta : metas) {
            JSONObject metaJSON = new JSONObject();
            metaJSON.put("id", meta.getName());
            metaJSON.put("version", meta.getVersion());
            sdkMetesJSONArray.put(metaJSON);
        }
        return sdkMetesJSONArray;
    }
}
