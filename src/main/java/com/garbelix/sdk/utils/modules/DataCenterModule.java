package com.garbelix.sdk.utils.modules;

import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.bean.GPCDeviceIdInfo;

/**
 * Holds what the modules share at run time: the device register id and the current session id.
 */
public class DataCenterModule implements Module {
    private static String sessionId = "";
    private volatile GPCDeviceIdInfo deviceRegisterId;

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
     * The device id that the servers know this device by, "" before one is resolved.
     */
    public String getGuestDeviceId() {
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
        sessionId = newId == null ? "" : newId;
    }

    @Override
    public void onUserIdChange(String oldId, String newId) {
    }
}
