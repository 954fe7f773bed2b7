package com.garbelix.sdk.utils.modules;

import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.bean.GPCDeviceIdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds what the modules share at run time: the device register id, the current session id and
 * named values that one part keeps for others (e.g. "RealnameVerificationState").
 */
public class DataCenterModule implements Module {
    /**
     * Static, unlike the other fields. It outlives the new DataCenterModule each restart makes,
     * and any instance's onSessionIdChange writes it.
     */
    private static String sessionId = "";
    /**
     * volatile, so a register id set on one thread is seen by the others without a lock.
     */
    private volatile GPCDeviceIdInfo deviceRegisterId;
    /**
     * ConcurrentHashMap throws on a null name or value instead of keeping it.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static String getSessionId() {
        return sessionId;
    }

    public GPCDeviceIdInfo getDeviceRegisterId() {
        return deviceRegisterId;
    }

    public void setDeviceRegisterId(GPCDeviceIdInfo deviceRegisterId) {
        this.deviceRegisterId = deviceRegisterId;
    }

    /**
     * The value kept under the name, null if none.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    /**
     * The device id that the servers know this device by, "" before one is resolved.
     */
    public String getGuestDeviceId() {
        // Read once into a local, so a concurrent set cannot change it between the null check and
        // the use.
        GPCDeviceIdInfo idInfo = deviceRegisterId;
        return idInfo == null ? "" : idInfo.toGuestDeviceId();
    }

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onDelayedInit() {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onGameIdChange(String oldId, String newId) {
    }

    @Override
    public void onSessionIdChange(String oldId, String newId) {
        // A null session becomes "", so getSessionId never returns null.
        sessionId = newId == null ? "" : newId;
    }

    @Override
    public void onUserIdChange(String oldId, String newId) {
    }
}
