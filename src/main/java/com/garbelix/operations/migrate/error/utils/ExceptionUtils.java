package com.garbelix.operations.migrate.error.utils;

import com.garbelix.operations.migrate.error.GPCException;

public class ExceptionUtils {

    /**
     * An exception with the given code and situation, an empty suggestion and no underlying
     * exception.
     */
    public static GPCException instantiatedException(String code, String situation) {
        // Callers that need a suggestion or an underlying cause call GPCException.exception
        // directly.
        return GPCException.exception(code, "", situation, null);
    }
}
