package com.garbelix.sdk.jarvis.utils;

import com.garbelix.util.LogUtils;

/**
 * Logging of the jarvis helpers, through the SDK's LogUtils (and so its switches).
 */
public class JLogUtils {

    /**
     * Each call goes to LogUtils with the same arguments; nothing is filtered or changed here.
     */
    public static void d(String tag, String msg, Throwable tr) {
        LogUtils.d(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        LogUtils.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        LogUtils.e(tag, msg, tr);
    }
}
