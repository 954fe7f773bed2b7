/*
 * Rewrites strings to hide sensitive parts. mask keeps a token's last six characters, process and
 * processJWT replace substrings matched by the two precompiled patterns, and the remover deletes
 * the listed words while dropping one neighbouring space. All methods are static and share only
 * immutable patterns, so they can be called in any order.
 */
package com.garbelix.sdk.jarvis.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSensitiveUtils {
    private static final String TAG = "SensitiveUtils";

    /**
     * The greedy head makes each match hit the last listed word in the text. The \b on both sides
     * stops words such as "bigger" from matching, and case is ignored once the pattern is compiled
     * below.
     */
    public static final String REGEX = "^(.*\\b)(igg|iggid|iggaccount)(\\b.*)$";
    private static final String REPLAYCE_STRING = "******";

    private static final Pattern sAccessTokenPattern = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Pattern sJWTPattern = Pattern.compile("[^a-zA-Z0-9_\\-\\+\\/=\\-]?([a-zA-Z0-9_=\\-]{40,})\\.([a-zA-Z0-9_=\\-]{20,})\\.([a-zA-Z0-9_\\-\\+\\/=\\-]{150,})[^a-zA-Z0-9_\\-\\+\\/=\\-]?");

    /**
     * For example, "abcdefgh" gives "******cdefgh". Six or fewer characters give only the mask,
     * and null or empty gives "".
     */
    public static String mask(String token) {
        if (TextUtils.isEmpty(token)) return "";
        if (token.length() > 6) {
            return REPLAYCE_STRING + token.substring(token.length() - 6);
        } else {
            return REPLAYCE_STRING;
        }
    }

    /**
     * The pattern has no word boundaries, so in a 40-digit hex run only the first 32 digits are
     * masked and the last 8 remain.
     */
    public static String process(String message) {
        if (message != null) {
            Matcher matcher = sAccessTokenPattern.matcher(message);
            if (matcher.find()) {
                message = matcher.replaceAll(REPLAYCE_STRING);
            }
        }
        return message;
    }

    /**
     * Group 3 is the third dot-separated segment, at least 150 characters long. Every copy of it
     * becomes the mask plus its last six characters, while the first two segments stay as they
     * are. The matcher keeps scanning the original string.
     */
    public static String processJWT(String message) {
        if (message != null) {
            Matcher matcher = sJWTPattern.matcher(message);
            while (matcher.find()) {
                if (matcher.groupCount() < 3) {
                    break;
                }
                String sub = matcher.group(3);
                if (sub != null) {
                    String subMask = sub.length() > 6 ? sub.substring(sub.length() - 6) : "";
                    message = message.replace(sub, REPLAYCE_STRING + subMask);
                }
            }
        }
        return message;
    }

    /**
     * 内容没敏感字眼，则原样返回；存在敏感字眼，则删除，如果敏感字眼旁边有空格，要合理处理
     *
     * @param src 原值
     * @return 删除敏感字符后的值
     */
    public static String removeTelatedCompanySpecificCharacters(String src) {
        // Each pass removes one word and re-matches the new result until nothing matches. For
        // example, "hello igg world" gives head "hello " and tail " world", so one space is
        // dropped, giving "hello world".
        Pattern pattern = Pattern.compile(REGEX, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(src);
        String result = src;
        while (matcher.find()) {
            Log.d(TAG, "match: " + matcher.group(0));
            String head = matcher.group(1);
            String tail = matcher.group(3);
            //敏感字眼两边都有空格，保留一个空格即可
            if (!TextUtils.isEmpty(head) && head.endsWith(" ") &&
                !TextUtils.isEmpty(tail) && tail.startsWith(" ")) {
                Log.d(TAG, "double space");
                result = head.substring(0, head.length() - 1) + tail;
            } else if (!TextUtils.isEmpty(tail) && tail.startsWith(" ")) { //敏感字眼后有空格，就删除右边空格
                Log.d(TAG, "head");
                result = head + tail.substring(1);
            } else if (!TextUtils.isEmpty(head) && head.endsWith(" ")) { //敏感字眼前有空格，就删除左边空格
                Log.d(TAG, "tail");
                result = head.substring(0, head.length() - 1) + tail;
            } else {
                result = head + tail;
            }
            matcher = pattern.matcher(result);
        }
        Log.d(TAG, "result =" + result);
        return result;
    }
}
