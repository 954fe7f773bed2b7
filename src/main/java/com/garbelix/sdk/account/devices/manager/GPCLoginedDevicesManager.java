package com.garbelix.sdk.account.devices.manager;

import android.content.Context;

import com.garbelix.sdk.account.devices.manager.listener.GPCLoginedDeviceManagerListener;
import com.garbelix.util.LogUtils;

/**
 * The panel of the devices the player is logged in on. This build of the SDK has no such panel:
 * showing it only logs that.
 */
public class GPCLoginedDevicesManager {
    private static final String TAG = "LoginedDevicesManager";

    /**
     * The context and the listener go unused, so the listener hears nothing, whatever the player
     * does.
     */
    public void showPanel(Context context, GPCLoginedDeviceManagerListener listener) {
        LogUtils.w(TAG, "the logged-in devices panel is not part of this SDK build");
    }
}
