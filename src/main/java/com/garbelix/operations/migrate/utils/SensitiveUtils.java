/*
 * Hides token-like text behind a fixed six-asterisk mask. mask keeps only the last six characters
 * of a whole value, process blanks every run of 32 hex digits, and processJWT masks the third
 * segment of long dot-separated three-part tokens.
 */
package com.garbelix.operations.migrate.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensitiveUtils {
    private static final String TAG = "SensitiveUtils";
    private static final String REPLAYCE_STRING = "******";
    private static final Pattern sAccessTokenPattern = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Pattern sJWTPattern = Pattern.compile(
            "[^a-zA-Z0-9_\\-\\+\\/=\\-]?([a-zA-Z0-9_=\\-]{40," +
                    "})\\.([a-zA-Z0-9_=\\-]{20," +
                    "})\\.([a-zA-Z0-9_\\-\\+\\/=\\-]{150," +
                    "})[^a-zA-Z0-9_\\-\\+\\/=\\-]?");
    /**
     * "abcdefghij" gives "******efghij", a value of six characters or fewer gives just "******",
     * and null or empty gives "".
     */
    public static String mask(String data) {
        String ret = "";
        if (TextUtils.isEmpty(data)) {
            return ret;
        }
        int length = data.length();
        ret = REPLAYCE_STRING + (length > 6 ? data.substring(length - 6) : "");
        return ret;
    }

    public static String process(String data) {
        if (data == null) {
            return data;
        }
        // replaceAll resets the matcher, so find only decides whether to replace; a 64-hex-digit
        // run counts as two matches and becomes twelve asterisks.
        Matcher matcher = sAccessTokenPattern.matcher(data);
        boolean isFind = matcher.find();
        if (isFind) {
            String replacement = REPLAYCE_STRING;
            data = matcher.replaceAll(replacement);
        }
        return data;
    }

    public static String processJWT(String originString) {
        if (originString == null) {
            return originString;
        }

        // The matcher stays bound to the string as passed in, so reassigning originString does not
        // shift later find positions, while String.replace masks every copy of the segment,
        // keeping its last six characters.
        Matcher matcher = sJWTPattern.matcher(originString);
        while (matcher.find() && matcher.groupCount() >= 3) {
            String groupString = matcher.group(3);

            if (groupString != null) {
                originString = originString.replace(groupString, REPLAYCE_STRING + (groupString.length() >
                        6 ? groupString.substring(groupString.length() - 6) : ""));
            }
        }

        return originString;
    }
}
