/*
 * A static facade that checks, on every call, whether an adapter is installed and passes tag,
 * message and throwable to it unchanged, or else to android.util.Log. The single static adapter is
 * the only shared state, so installing or clearing one takes effect from the next log call on.
 */
package com.garbelix.operations.migrate.utils;

/**
 * The logger of the migrated code: every call goes to the adapter that the operations SDK sets
 * (its LogUtils), or straight to android.util.Log while none is set.
 */
public class Log {
    /**
     * Null until setsAdapter is called; read afresh by each logging method.
     */
    private static LogAdapter sAdapter;

    /**
     * An adapter receives exactly the tag, message and throwable the caller gave.
     */
    public interface LogAdapter {
        void d(String tag, String msg);

        void e(String tag, String msg);

        void i(String tag, String msg);

        void v(String tag, String msg);

        void w(String tag, String msg);

        void d(String tag, String msg, Throwable tr);

        void e(String tag, String msg, Throwable tr);

        void i(String tag, String msg, Throwable tr);

        void w(String tag, String msg, Throwable tr);
    }

    /**
     * Replaces any previous adapter; passing null sends all later calls back to android.util.Log.
     */
    public static void setsAdapter(LogAdapter adapter) {
        sAdapter = adapter;
    }

    public static void d(String tag, String msg) {
        if (sAdapter != null) {
            sAdapter.d(tag, msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sAdapter != null) {
            sAdapter.d(tag, msg, tr);
        } else {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (sAdapter != null) {
            sAdapter.e(tag, msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sAdapter != null) {
            sAdapter.e(tag, msg, tr);
        } else {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sAdapter != null) {
            sAdapter.w(tag, msg, tr);
        } else {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (sAdapter != null) {
            sAdapter.i(tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sAdapter != null) {
            sAdapter.v(tag, msg);
        } else {
            android.util.Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sAdapter != null) {
            sAdapter.w(tag, msg);
        } else {
            android.util.Log.w(tag, msg);
        }
    }
}
