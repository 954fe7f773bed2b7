/*
 * Holds the device identifiers (uuid, gaid, oaid) and an emulator flag, converts them to and from
 * a JSON string, and picks one of them as the guest device id. fromJson and toJson use the same
 * keys, but toJson leaves out empty ids.
 */
package com.garbelix.operations.migrate.bean;

import android.text.TextUtils;

import com.garbelix.operations.migrate.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdInfo {

    private static final String TAG = "DeviceIdInfo";

    public boolean isEmulator = false;
    public String uuid;
    public String gaid;
    public String oaid;

    /**
     * Keys are read one at a time, so a value of the wrong type stops parsing, keeps the fields
     * already set, logs the error and still returns the partly filled object. Text that is not a
     * JSON object gives the defaults: isEmulator false and every id null.
     */
    public static DeviceIdInfo fromJson(String jsonStr) {
        DeviceIdInfo deviceIdInfo = new DeviceIdInfo();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("is_emulator")) {
                deviceIdInfo.isEmulator = jsonObj.getBoolean("is_emulator");
            }
            if (jsonObj.has("uuid")) {
                deviceIdInfo.uuid = jsonObj.getString("uuid");
            }
            if (jsonObj.has("gaid")) {
                deviceIdInfo.gaid = jsonObj.getString("gaid");
            }
            if (jsonObj.has("oaid")) {
                deviceIdInfo.oaid = jsonObj.getString("oaid");
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        return deviceIdInfo;
    }

    /**
     * An emulator always uses uuid. Otherwise the first non-empty value among gaid, oaid and uuid
     * wins; for example, gaid "" and oaid "x" give "x". The result is null or empty when that is
     * the state of uuid.
     */
    public String toGuestDeviceId() {
        if (this.isEmulator) {
            return uuid;
        } else if (!TextUtils.isEmpty(gaid)) {
            return gaid;
        } else if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        } else {
            return uuid;
        }
    }

    /**
     * Empty ids are omitted, so an id that was "" comes back as null after a round trip through
     * fromJson.
     */
    public String toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("is_emulator", isEmulator);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        if (!TextUtils.isEmpty(uuid)) {
            try {
                jsonObj.put("uuid", uuid);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        }
        if (!TextUtils.isEmpty(gaid)) {
            try {
                jsonObj.put("gaid", gaid);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        }
        if (!TextUtils.isEmpty(oaid)) {
            try {
                jsonObj.put("oaid", oaid);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        }
        return jsonObj.toString();
    }


}
