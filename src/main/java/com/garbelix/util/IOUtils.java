package com.garbelix.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes the stream if it is not null, ignoring any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed. A RuntimeException from close still propagates.
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
