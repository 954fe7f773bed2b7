package com.garbelix.util

import android.content.Context
import android.os.Build

/**
 * The SDK's part of a User-Agent: "GPCSDK/<sdk version> (Android <release>; <model>)
 * <package>/<app version>". "" when there is no context.
 */
fun generateHttpUA(context: Context?): String {
    if (context == null) {
        return ""
    }
    // With SDK 1.0.0 on Android 13, this begins "GPCSDK/1.0.0 (Android 13; ".
    return "GPCSDK/" + VersionUtil.getSDKVersion() +
            " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") " +
            DeviceUtil.getAppPackageName(context) + "/" + DeviceUtil.getAppVersionName(context)
}

/**
 * The web view's own User-Agent followed by the SDK's part and, when there is one, the
 * JavaScript bridges as "GPCJSBridge(<name>/<version>;...)".
 */
fun generateWebUA(context: Context, userAgent: String?, bridgeUA: String?): String {
    val ua = StringBuilder()
    if (!userAgent.isNullOrEmpty()) {
        // The space goes only after a non-empty web view UA, so no leading space is left when it
        // is missing.
        ua.append(userAgent).append(' ')
    }
    // This never gives "" here, because context is non-null.
    ua.append(generateHttpUA(context))
    if (!bridgeUA.isNullOrEmpty()) {
        ua.append(" GPCJSBridge(").append(bridgeUA).append(')')
    }
    return ua.toString()
}
