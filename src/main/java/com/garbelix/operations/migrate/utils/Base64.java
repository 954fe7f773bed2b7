package com.garbelix.operations.migrate.utils;

public class Base64 {

    /**
     * Standard alphabet with padding, on one line.
     */
    public static String encode(byte[] data) {
        // This delegates to the shared util class, so callers of this package need no other
        // import.
        return com.garbelix.util.Base64.encode(data);
    }
}
