/*
 * Logs through android.util.Log, adding "[OPS]" in front of every message, and can also copy each
 * line to one optional adapter. Two static switches control output: sEnabel turns every level on
 * or off, and sDebugModel must also be on for d and v. When the class loads, it registers an
 * adapter with the migrate-package Log so that calls made there are forwarded to the matching
 * methods here. Any exception thrown by the extra adapter is swallowed after the platform log line
 * has already been written.
 */
package com.garbelix.operations.utils;

import com.garbelix.operations.migrate.utils.Log;

public class LogUtils {

    public static final String PREFIX = "[OPS]";
    /**
     * Off by default, so d and v print nothing until setDebugModel(true) is called.
     */
    protected static boolean sDebugModel = false;
    protected static boolean sEnabel = true;
    /**
     * Extra sink that gets the same prefixed lines. It is null until setAdapter is called, and
     * while null only the platform log is written.
     */
    private static Log.LogAdapter sAdapter;

    static {
        // The anonymous adapter forwards each method to the LogUtils overload with the same
        // signature. Lines logged through the other Log class therefore obey the same enable and
        // debug switches.
        Log.setsAdapter(new Log.LogAdapter() {
            @Override
            public void d(String tag, String msg) {
                LogUtils.d(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                LogUtils.e(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                LogUtils.i(tag, msg);
            }

            @Override
            public void v(String tag, String msg) {
                LogUtils.v(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                LogUtils.w(tag, msg);
            }

            @Override
            public void d(String tag, String msg, Throwable tr) {
                LogUtils.d(tag, msg, tr);
            }

            @Override
            public void e(String tag, String msg, Throwable tr) {
                LogUtils.e(tag, msg, tr);
            }

            @Override
            public void i(String tag, String msg, Throwable tr) {
                LogUtils.i(tag, msg, tr);
            }

            @Override
            public void w(String tag, String msg, Throwable tr) {
                LogUtils.w(tag, msg, tr);
            }
        });
    }

    /**
     * Logs at debug level with an empty tag, so it is subject to both switches.
     */
    public static void d(String msg) {
        d("", msg);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void i(String tag, String msg) {
        if (isEnabel()) {
            // This overload writes its lines directly rather than delegating to i(tag, msg, null),
            // and produces the same prefixed output.
            android.util.Log.i(tag, PREFIX + msg);
            // A failure inside the adapter is caught and dropped, so it cannot reach the caller.
            try {
                if (sAdapter != null) {
                    sAdapter.i(tag, PREFIX + msg);
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean isDebugModel() {
        return sDebugModel;
    }

    public static boolean isEnabel() {
        return sEnabel;
    }

    /**
     * Passing null stops the mirroring. Later calls then write only to the platform log.
     */
    public static void setAdapter(Log.LogAdapter adapter) {
        sAdapter = adapter;
    }

    public static void setDebugModel(boolean enabel) {
        sDebugModel = enabel;
    }

    public static void setEnabel(boolean enabel) {
        sEnabel = enabel;
    }

    public static void v(String tag, String msg) {
        if (isEnabel() && isDebugModel()) {
            android.util.Log.v(tag, PREFIX + msg);
            try {
                if (sAdapter != null) {
                    sAdapter.v(tag, PREFIX + msg);
                }
            } catch (Exception e) {
            }
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void d(String tag, String msg) {
        if (isEnabel() && isDebugModel()) {
            android.util.Log.d(tag, PREFIX + msg);
            try {
                if (sAdapter != null) {
                    sAdapter.d(tag, PREFIX + msg);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * tr may be null, as it is when called from the two-argument e overload.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (isEnabel()) {
            android.util.Log.e(tag, PREFIX + msg, tr);
            try {
                if (sAdapter != null) {
                    sAdapter.e(tag, PREFIX + msg, tr);
                }
            } catch (Exception e) {

            }
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isEnabel()) {
            android.util.Log.w(tag, PREFIX + msg, tr);
            try {
                if (sAdapter != null) {
                    sAdapter.w(tag, PREFIX + msg, tr);
                }
            } catch (Exception e) {
            }
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isEnabel()) {
            android.util.Log.i(tag, PREFIX + msg, tr);
            try {
                if (sAdapter != null) {
                    sAdapter.i(tag, PREFIX + msg, tr);
                }
            } catch (Exception e) {
            }
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isEnabel() && isDebugModel()) {
            android.util.Log.d(tag, PREFIX + msg, tr);
            try {
                if (sAdapter != null) {
                    sAdapter.d(tag, PREFIX + msg, tr);
                }
            } catch (Exception e) {
            }
        }
    }
}
