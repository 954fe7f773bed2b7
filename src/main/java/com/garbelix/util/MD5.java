/*
 * Hashes a string with MD5 and returns the digest as hex text.
 */
package com.garbelix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MD5 {

    /**
     * The MD5 digest of the UTF-8 bytes of the string, as 32 upper-case hex digits.
     */
    public String getMD5ofStr(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask 0xFF turns the signed byte into 0..255, so -1 prints "FF"; %02X pads,
                // so each of the 16 bytes gives two digits.
                hex.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
