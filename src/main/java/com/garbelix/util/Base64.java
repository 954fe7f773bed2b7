package com.garbelix.util;

public class Base64 {

    /**
     * Standard alphabet with padding, on one line.
     */
    public static String encode(byte[] data) {
        // NO_WRAP leaves out the line breaks DEFAULT would add every 76 characters.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Line breaks and other whitespace in the input are skipped.
     */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
