package com.garbelix.photoselector.util;

public class CommonUtils {

    /**
     * Null, empty, blank or the text "null".
     */
    public static boolean isNull(String text) {
        // Case and surrounding blanks are ignored, so " NULL " counts too.
        return text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim());
    }
}
