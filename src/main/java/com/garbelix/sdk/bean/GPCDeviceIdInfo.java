/*
 * Holds a guest's device identifiers (emulator flag, uuid, gaid, oaid), moves them to and from
 * JSON, and picks one as the guest device id. toGuestDeviceId chooses an id by priority and checks
 * it with isAbnormalId. It keeps the choice in deviceId, which neither fromJson nor toJson
 * carries, so a parsed copy works it out again.
 */
package com.garbelix.sdk.bean;

import android.text.TextUtils;

import com.garbelix.util.LogUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCDeviceIdInfo {

    private static final String TAG = "GPCDeviceIdInfo";

    public boolean isEmulator = false;
    public String uuid;
    public String gaid;
    public String oaid;

    private String deviceId = "";

    public static GPCDeviceIdInfo fromJson(String json) {
        GPCDeviceIdInfo info = new GPCDeviceIdInfo();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("is_emulator")) {
                info.isEmulator = jsonObject.getBoolean("is_emulator");
            }
            if (jsonObject.has("uuid")) {
                info.uuid = jsonObject.getString("uuid");
            }
            if (jsonObject.has("gaid")) {
                info.gaid = jsonObject.getString("gaid");
            }
            if (jsonObject.has("oaid")) {
                info.oaid = jsonObject.getString("oaid");
            }
        } catch (JSONException e) {
            // A malformed string or a wrongly typed value stops parsing at that key, and the
            // fields read so far are kept. For example, "is_emulator":5 leaves all three ids null.
            LogUtils.e(TAG, "", e);
        }
        return info;
    }

    public static boolean isAbnormalId(String id) {
        if (TextUtils.isEmpty(id)) {
            return true;
        }

        // Length is checked before cleanup, so separators count toward the eight characters.
        if (id.length() < 8) {
            return true;
        }

        // 先把字串轉成統一的大寫字母
        id = id.toUpperCase(Locale.US);
        // 再將所有非 0-9 或 A-Z 的字取代掉
        id = id.replaceAll("[^0-9A-Z]+", "");

        // 所有字元都相同時視為異常 id
        for (int i = 0; i < id.length(); i = i + 1) {
            // After cleanup only the characters are compared. "aaaa-aaaa" becomes "AAAAAAAA" and
            // is abnormal, while "ABCD1234" returns false at the first pair.
            for (int j = (i + 1); j < id.length(); j = j + 1) {
                if (id.charAt(i) != id.charAt(j)) {
                    return false;
                }
            }
        }
        // Also reached when cleanup leaves an empty string, e.g. "--------", because the loops
        // never run.
        return true;
    }

    public String toGuestDeviceId() {
        // Once a non-empty id is cached, later changes to uuid, gaid or oaid do not change the
        // result.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        if (isEmulator) {
            deviceId = uuid;
        } else {
            if (!TextUtils.isEmpty(gaid)) {
                deviceId = gaid;
            } else if (!TextUtils.isEmpty(oaid)) {
                deviceId = oaid;
            } else {
                deviceId = uuid;
            }
        }

        // A chosen gaid or oaid that fails falls back to uuid, even if uuid fails too. An empty
        // uuid leaves the cache empty, so the next call chooses again.
        if (isAbnormalId(deviceId)) {
            deviceId = uuid;
        }

        return deviceId;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // is_emulator is always written, but the ids are written only when non-empty, so
            // fromJson on the output leaves the absent ids null.
            jsonObject.put("is_emulator", isEmulator);
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        if (!TextUtils.isEmpty(uuid)) {
            try {
                jsonObject.put("uuid", uuid);
            } catch (JSONException e) {
                LogUtils.e(TAG, "", e);
            }
        }

        if (!TextUtils.isEmpty(gaid)) {
            try {
                jsonObject.put("gaid", gaid);
            } catch (JSONException e) {
                LogUtils.e(TAG, "", e);
            }
        }

        if (!TextUtils.isEmpty(oaid)) {
            try {
                jsonObject.put("oaid", oaid);
            } catch (JSONException e) {
                LogUtils.e(TAG, "", e);
            }
        }

        return jsonObject.toString();
    }
}
