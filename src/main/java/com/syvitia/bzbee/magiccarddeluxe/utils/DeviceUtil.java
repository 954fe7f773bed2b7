package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * The versionName of the installed app; "" when the package manager does not know it.
     */
    public static String getApkVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package data. versionName is null when the manifest sets
            // none, so that case also maps to "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getApkVersionName", e);
            return "";
        }
    }
}
