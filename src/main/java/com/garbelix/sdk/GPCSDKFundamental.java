package com.garbelix.sdk;

import com.garbelix.util.LogUtils;

public class GPCSDKFundamental {

    /**
     * The SDK is in debug mode while its debug logging is on.
     */
    public static boolean isDebugMode() {
        // Follows the log setting at the moment of the call, not a value fixed at start.
        return LogUtils.isDebugModel();
    }
}
