package com.garbelix.operations.migrate.utils;

/**
 * Thin wrapper over the shared util MD5, building a fresh helper on each call.
 */
public class MD5 {

    /**
     * The MD5 digest of the UTF-8 bytes of the string, as 32 hex digits.
     */
    public String getMD5ofStr(String str) {
        return new com.garbelix.util.MD5().getMD5ofStr(str);
    }
}
