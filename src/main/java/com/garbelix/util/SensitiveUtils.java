/*
 * Masks a value as six asterisks plus its last six characters, e.g. "abcdefgh" gives
 * "******cdefgh"; six or fewer characters give only asterisks.
 */
package com.garbelix.util;

import android.text.TextUtils;

public class SensitiveUtils {
    private static final String REPLAYCE_STRING = "******";

    public static String mask(String data) {
        String ret = "";
        if (TextUtils.isEmpty(data)) {
            return ret;
        }
        int length = data.length();
        ret = REPLAYCE_STRING + (length > 6 ? data.substring(length - 6) : "");
        return ret;
    }
}
