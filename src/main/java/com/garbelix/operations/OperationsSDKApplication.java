package com.garbelix.operations;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * The application the operations SDK runs in, set when the SDK starts.
 */
public class OperationsSDKApplication {

    /**
     * Written by OperationsSDK.initialize; isReady and isDebug read it, and it is null until then.
     */
    public static Application sApplication;

    /**
     * True when the app is a debuggable build; false before the SDK starts.
     */
    public static boolean isDebug() {
        return sApplication != null && (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
