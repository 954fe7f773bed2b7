package com.garbelix.sdk.jarvis.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSDKMetaUtil {
    /**
     * The SDKs integrated in the app, as far as they are known here: the meta of the SDK that
     * asks, when it gives one. A null meta gives an empty list.
     */
    public static List<JSDKMeta> getSDKMetas(Context context, JSDKMeta meta) {
        // The context is not read; the list holds at most the one meta.
        List<JSDKMeta> metas = new ArrayList<>();
        if (null != meta) {
            metas.add(meta);
        }
        return metas;
    }

    /**
     * Each meta becomes {"id": name, "version": version}; a null list gives an empty array.
     */
    public static JSONArray getJson(List<JSDKMeta> metas) throws JSONException {
        JSONArray array = new JSONArray();
        if (null == metas) {
            return array;
        }
        for (JSDKMeta meta : metas) {
            JSONObject metaJSON = new JSONObject();
            // A null name or version leaves the key out, since JSONObject.put with null removes
            // it.
            metaJSON.put("id", meta.getName());
            metaJSON.put("version", meta.getVersion());
            array.put(metaJSON);
        }
        return array;
    }
}
