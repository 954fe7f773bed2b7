package com.garbelix.operations.migrate.utils;

import android.content.Context;

public class DeviceUtil {

    /**
     * True when the active network is validated and reaches the internet.
     */
    public static boolean isNetworkAvailable(Context context) {
        // This delegates to the shared util. A network that is connected but not validated counts
        // as unavailable.
        return com.garbelix.util.DeviceUtil.isNetworkAvailable(context);
    }
}
