package com.garbelix.util;

import java.util.Locale;

public class FilterAndroidId {

    /**
     * The id that many Android 2.2 devices share, and ids of zeros only, are no device ids.
     */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    public static boolean isInvalidAndroidId(String androidId) {
        if (androidId == null) {
            return true;
        }
        // The id is trimmed and lower-cased first, so surrounding spaces and upper-case hex still
        // match.
        String id = androidId.trim().toLowerCase(Locale.US);
        // "0+" must match the whole id, so a single non-zero character makes the id valid.
        return id.isEmpty() || SHARED_ANDROID_ID.equals(id) || id.matches("0+");
    }
}
