package com.garbelix.operations.utils;

import java.io.Closeable;
import java.io.IOException;

public class IO {

    private static final String TAG = "IO";

    /**
     * Closes it if there is one; a failure to close is only logged.
     */
    public static void close(Closeable closeable) {
        // A null is ignored, so callers can close what may never have opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "close error", e);
        }
    }
}
