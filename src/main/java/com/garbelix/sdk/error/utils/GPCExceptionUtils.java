package com.garbelix.sdk.error.utils;

import com.garbelix.sdk.error.GPCException;

public class GPCExceptionUtils {

    /**
     * An exception with the given code and situation, an empty suggestion and no underlying
     * exception.
     */
    public static GPCException instantiatedException(String code, String situation) {
        return GPCException.exception(code, "", situation, null);
    }

    /**
     * The same, over an underlying exception that carries the lower-level code, e.g. an HTTP
     * status or a server error code: ("240101", "10", 404) reads as "240101-404".
     */
    public static GPCException instantiatedException(String code, String situation, int underlyingCode) {
        // The underlying exception holds only a code. Its situation is "" and its suggestion null,
        // and it has no cause of its own.
        return GPCException.exception(code, "", situation, GPCException.exception(String.valueOf(underlyingCode)));
    }
}
