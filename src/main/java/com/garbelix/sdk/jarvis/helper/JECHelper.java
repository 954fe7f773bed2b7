package com.garbelix.sdk.jarvis.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import com.garbelix.sdk.jarvis.utils.JDeviceUtil;
import com.garbelix.sdk.jarvis.utils.JLogUtils;
import com.garbelix.sdk.jarvis.utils.JNetworkUtils;
import com.garbelix.sdk.jarvis.utils.JNotchScreenUtils;
import com.garbelix.sdk.jarvis.utils.JSDKMeta;
import com.garbelix.sdk.jarvis.utils.JSDKMetaUtil;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @namespace com.garbelix.sdk.jarvis.helper
 * @className JECHelper
 * @description Collects app, device, hardware, preference and software info into json.
 */
public class JECHelper {
    private static final String TAG = "JECHelper";
    private static final String NA = "N/A";

    /**
     * @param context  context
     * @param activity activity
     * @return org.json.JSONObject
     * @className JECHelper
     * @description Get value.
     */
    public static JSONObject value(Context context, Activity activity) {
        JSONObject json = new JSONObject();

        // Each part runs in its own try block, so a failure in one part still lets the later parts
        // add their keys; a part that fails midway keeps whatever keys it had already written.
        try {
            JECHelper.appParts(context, json);
        } catch (Exception e) {

            JLogUtils.e(TAG, "", e);
        }

        try {
            JECHelper.deviceParts(context, json);
        } catch (Exception e) {

            JLogUtils.e(TAG, "", e);
        }

        try {
            JECHelper.hardwareParts(context, activity, json);
        } catch (Exception e) {

            JLogUtils.e(TAG, "", e);
        }

        try {
            JECHelper.preferenceParts(context, json);
        } catch (Exception e) {

            JLogUtils.e(TAG, "", e);
        }

        try {
            JECHelper.softwareParts(context, json);
        } catch (Exception e) {

            JLogUtils.e(TAG, "", e);
        }

        return json;
    }

    public static JSONArray sdksParts(Context context) {
        JSONArray sdksArr = new JSONArray();

        // The null second argument is passed through unchanged to getSDKMetas.
        List<JSDKMeta> metaList = JSDKMetaUtil.getSDKMetas(context, null);
        try {
            // If getJson throws, the empty array created above is returned.
            sdksArr = JSDKMetaUtil.getJson(metaList);
        } catch (JSONException e) {

            JLogUtils.e(TAG, "", e);
        }

        return sdksArr;
    }

    /**
     * @param context context
     * @param json    json
     * @return org.json.JSONObject
     * @className JECHelper
     * @description Get App part.
     */
    public static JSONObject appParts(Context context, JSONObject json) {
        try {

            final String pkgName = JDeviceUtil.getAppPackageName(context);

            // app_id and app_store_id both hold the package name.
            json.put("app_id", pkgName);
            json.put("app_store_id", pkgName);
            json.put("app_version_name", JDeviceUtil.getAppVersionName(context));
            // The version code is concatenated with an empty string so it is stored as a string,
            // matching the other fields.
            json.put("app_version_code", "" + JDeviceUtil.getAppVersionCode(context));
        } catch (Exception e) {

            JLogUtils.e(TAG, "", e);
        }

        return json;
    }

    /**
     * @param context  context
     * @param activity activity
     * @param json     json
     * @return org.json.JSONObject
     * @className JECHelper
     * @description Get Hardware Part.
     */
    public static JSONObject hardwareParts(Context context, Activity activity, JSONObject json) {
        try {

            JECHelper.put(json, "battery_capacity_number", JDeviceUtil.getBatteryCapacity(context));

            JECHelper.put(json, "cpu_cores_number", JDeviceUtil.getCPUNumCores());

            JECHelper.put(json, "cpu_basic_frequency_number", JDeviceUtil.getCPUMaxFreqKHz());

            JECHelper.put(json, "cpu_name", JDeviceUtil.getCPUName());

            JECHelper.put(json, "ram_size_number", JDeviceUtil.getTotalMemory(context));

            JECHelper.put(json, "onboard_storage_size_number", JDeviceUtil.getSystemTotalStorageSize());

            JECHelper.put(json, "external_storage_size_number", JDeviceUtil.getExternalTotalStorageSize());

            JSONArray slms = new JSONArray();

            // Without an activity the logical size is unknown, so -1 is passed and the put helper
            // writes "N/A" for both entries.
            if (activity != null) {
                JECHelper.put(slms, JDeviceUtil.getSystemScreenWidth(activity));
                JECHelper.put(slms, JDeviceUtil.getSystemScreenHeight(activity));
            } else {

                JECHelper.put(slms, -1);
                JECHelper.put(slms, -1);
            }

            // The array is stored as its JSON text, not as a nested array, so readers must parse
            // the string.
            json.put("screen_logical_resolution_value", slms.toString());

            JSONArray slps = new JSONArray();
            // Physical resolution needs only the context, so it is filled even when activity is
            // null.
            JECHelper.put(slps, JDeviceUtil.getRealScreenWidth(context));
            JECHelper.put(slps, JDeviceUtil.getRealScreenHeight(context));

            json.put("screen_physical_resolution_value", slps.toString());

            JECHelper.put(json, "screen_size_number", JDeviceUtil.getScreenSize(context));

            JECHelper.put(json, "screen_dpi_number", JDeviceUtil.getScreenDensityDpi(context));

            // Cutout keys are only written when an activity exists; otherwise both screen_cutouts
            // keys are absent from the result.
            if (activity != null) {
                boolean isCutouts = JNotchScreenUtils.Companion.isNotchScreen(activity);
                if (isCutouts) {
                    JECHelper.put(json, "screen_cutouts_value", 1);
                    JSONArray ssirs = new JSONArray();

                    // The inset array order is top, bottom, left, right, not the usual left, top,
                    // right, bottom.
                    Rect rect = JNotchScreenUtils.Companion.getNotchScreenRect(activity);
                    if (null != rect) {
                        JECHelper.put(ssirs, rect.top);
                        JECHelper.put(ssirs, rect.bottom);
                        JECHelper.put(ssirs, rect.left);
                        JECHelper.put(ssirs, rect.right);
                    } else {
                        JECHelper.put(ssirs, -1);
                        JECHelper.put(ssirs, -1);
                        JECHelper.put(ssirs, -1);
                        JECHelper.put(ssirs, -1);
                    }

                    json.put("screen_cutouts_safe_inset_value", ssirs.toString());
                } else {
                    JECHelper.put(json, "screen_cutouts_value", 0);
                }
            } else {
                JLogUtils.w(TAG, "activity is null.");
            }
        } catch (JSONException e) {

            JLogUtils.d(TAG, "", e);
        }

        return json;
    }

    /**
     * @param context context
     * @param json    json
     * @return org.json.JSONObject
     * @className JECHelper
     * @description Get Preference Part.
     */
    public static JSONObject preferenceParts(Context context, JSONObject json) {
        try {

            final Locale locale = JDeviceUtil.getLocale();
            // Locale.toString joins language and country with an underscore, for example "en_US".
            final String lang = locale.toString();
            JECHelper.put(json, "user_locale_identifier", lang);

            // cellulars
            try {

                String cellularType = JNetworkUtils.getCellularType(context);

                // user_cellulars is left out entirely when no cellular type is found, rather than
                // being written as "N/A".
                if (!TextUtils.isEmpty(cellularType)) {
                    JSONArray cells = new JSONArray();
                    JSONObject cell = new JSONObject();
                    JECHelper.put(cell, "type", cellularType);

                    cells.put(cell);

                    JECHelper.put(json, "user_cellulars", cells.toString());
                }
            } catch (Exception e) {

                JLogUtils.d(TAG, "", e);
            }
        } catch (Exception e) {

            JLogUtils.d(TAG, "", e);
        }

        return json;
    }

    /**
     * @param context context
     * @param json    json
     * @return org.json.JSONObject
     * @className JECHelper
     * @description Get Software Part.
     */
    public static JSONObject softwareParts(Context context, JSONObject json) {
        try {
            JECHelper.put(json, "android_version_name", Build.VERSION.RELEASE);
            // SDK_INT goes through the int overload and so is stored as a string.
            JECHelper.put(json, "android_version_code", Build.VERSION.SDK_INT);

            // Root status is stored as 1 or 0, which the int helper turns into "1" or "0".
            if (JDeviceUtil.isDeviceRooted()) {
                JECHelper.put(json, "android_is_rooted", 1);
            } else {
                JECHelper.put(json, "android_is_rooted", 0);
            }

            JECHelper.put(json, "opengl_es_version_name", JDeviceUtil.getGLEsVersion(context));
        } catch (Exception e) {

            JLogUtils.d(TAG, "", e);
        }

        return json;
    }

    /**
     * @param context context
     * @param json    json
     * @return org.json.JSONObject
     * @className JECHelper
     * @description Get device Part.
     */
    public static JSONObject deviceParts(Context context, JSONObject json) {
        // This part has no try block of its own, so any exception here is caught by the caller.
        JECHelper.put(json, "device_model_name", Build.MODEL);

        JECHelper.put(json, "device_brand_name", Build.BRAND);

        // Emulator status is stored as 1 or 0, which the int helper turns into "1" or "0".
        if (JDeviceUtil.isEmulator(context)) {
            JECHelper.put(json, "device_is_emulator", 1);
        } else {
            JECHelper.put(json, "device_is_emulator", 0);
        }

        JECHelper.put(json, "device_platform_name", "android");

        return json;
    }

    /**
     * @param array      array
     * @param inputValue inputValue
     * @return void
     * @className JECHelper
     * @description Put json array.
     */
    protected static void put(JSONArray array, int inputValue) {
        // Negative ints are treated as "unknown" and stored as "N/A"; zero is kept, so a real 0
        // still reaches the array as "0".
        if (inputValue < 0) {
            array.put(NA);
        } else {
            // Elements are stored as strings, not numbers, so every entry in the array has the
            // same type as "N/A".
            array.put(inputValue + "");
        }
    }

    /**
     * @param json      json
     * @param key       key
     * @param jsonInput jsonInput
     * @return void
     * @className JECHelper
     * @description Put json object.
     */
    protected static void put(JSONObject json, String key, JSONObject jsonInput) {
        try {
            json.put(key, jsonInput);
        } catch (JSONException e) {

            JLogUtils.d(TAG, "key:" + key, e);
        }
    }

    /**
     * @param json      json
     * @param key       key
     * @param jsonArray jsonArray
     * @return void
     * @className JECHelper
     * @description Put json array.
     */
    protected static void put(JSONObject json, String key, JSONArray jsonArray) {
        try {
            json.put(key, jsonArray);
        } catch (JSONException e) {

            JLogUtils.d(TAG, "key:" + key, e);
        }
    }

    /**
     * @param json       json
     * @param key        key
     * @param inputValue inputValue
     * @return void
     * @className JECHelper
     * @description Put json str.
     */
    protected static void put(JSONObject json, String key, String inputValue) {
        String putValue = inputValue;
        // Null and empty strings both become "N/A", so every key written through these helpers
        // holds a non-empty string.
        if (null == inputValue || "".equals(inputValue)) {
            putValue = NA;
        }

        try {
            json.put(key, putValue);
        } catch (JSONException e) {

            JLogUtils.d(TAG, "key:" + key, e);
        }
    }

    /**
     * @param json       json
     * @param key        key
     * @param inputValue inputValue
     * @return void
     * @className JECHelper
     * @description Put json int.
     */
    protected static void put(JSONObject json, String key, int inputValue) {
        if (inputValue < 0) {
            // Routes through the string overload so every int value ends up stored as a string.
            JECHelper.put(json, key, NA);
        } else {
            JECHelper.put(json, key, inputValue + "");
        }
    }

    /**
     * @param json       json
     * @param key        key
     * @param inputValue inputValue
     * @return void
     * @className JECHelper
     * @description Put json long.
     */
    protected static void put(JSONObject json, String key, long inputValue) {
        // For longs, zero also counts as unknown, unlike the int overload where only negatives
        // become "N/A".
        if (inputValue <= 0L) {
            JECHelper.put(json, key, NA);
        } else {
            JECHelper.put(json, key, inputValue + "");
        }
    }

    /**
     * @param json  json
     * @param key   key
     * @param value value
     * @return void
     * @className JECHelper
     * @description Put json double.
     */
    protected static void put(JSONObject json, String key, double value) {
        // A zero or negative double is reported as "N/A"; NaN fails this test and goes on to the
        // formatter.
        if (value <= 0.0) {
            JECHelper.put(json, key, NA);
        } else {

            // Values are rounded to two decimals, so 5.456 becomes "5.46"; the decimal separator
            // follows the default locale, so some locales write "5,46".
            String result = new DecimalFormat("0.00").format(value);
            JECHelper.put(json, key, result);
        }
    }
}
