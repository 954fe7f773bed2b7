/*
 * Gates Android logging on two static switches and puts PREFIX in front of every message. Verbose
 * and debug output needs both the enabled switch and debug mode; info, warning and error need only
 * the enabled switch. The overloads without a Throwable pass null on to the three-argument form.
 */
package com.garbelix.util;

import android.util.Log;

public class LogUtils {

    public static final String PREFIX = "[GPC]";
    /**
     * Off by default, so v and d stay silent until setDebugModel(true); both flags are plain
     * statics with no synchronization.
     */
    protected static boolean sDebugModel = false;
    protected static boolean sEnabel = true;

    public static boolean isDebugModel() {
        return sDebugModel;
    }

    public static boolean isEnabel() {
        return sEnabel;
    }

    public static void setDebugModel(boolean enabel) {
        sDebugModel = enabel;
    }

    public static void setEnabel(boolean enabel) {
        sEnabel = enabel;
    }

    /**
     * Marks a step of a business flow (app config loading, login...), at info level.
     */
    public static void logFlow(String flow, String msg) {
        // The tag is "Flow-" plus the flow name, so flow "login" logs under the tag "Flow-login".
        i("Flow-" + flow, msg);
    }

    public static void v(String tag, String msg) {
        if (isEnabel() && isDebugModel()) {
            Log.v(tag, PREFIX + msg);
        }
    }

    public static void d(String msg) {
        // Logs under an empty tag.
        d("", msg);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isEnabel() && isDebugModel()) {
            Log.d(tag, PREFIX + msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isEnabel()) {
            Log.i(tag, PREFIX + msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isEnabel()) {
            Log.w(tag, PREFIX + msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isEnabel()) {
            Log.e(tag, PREFIX + msg, tr);
        }
    }
}
