package com.garbelix.util.backgroundcheck;

import android.content.Context;

import com.garbelix.util.DeviceUtil;

public class SDKBackgroundUtil {

    /**
     * True when the top activity of the most recent task belongs to this app.
     */
    public static boolean isAppInForeground(Context context) {
        // Returns DeviceUtil.isAppInForeground unchanged, so any rules on context are
        // DeviceUtil's.
        return DeviceUtil.isAppInForeground(context);
    }
}
