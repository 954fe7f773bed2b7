/*
 * Builds random strings by drawing each character uniformly from an alphabet; the two public
 * methods differ only in the alphabet they pass.
 */
package com.garbelix.util;

import java.util.Random;

public class RandomUtils {
    private static final String NUMBERS = "0123456789";
    private static final String LOWER_CASE = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    /**
     * Letters of both cases and digits.
     */
    public static String getRandomStringIncludeNumber(int length) {
        // The alphabet has 62 characters, so each position is one of 62 with equal chance.
        return randomString(LOWER_CASE + UPPER_CASE + NUMBERS, length);
    }

    /**
     * Lower-case letters and digits.
     */
    public static String getRandomStringIncludeLowCaseAndNumber(int length) {
        return randomString(LOWER_CASE + NUMBERS, length);
    }

    /**
     * A length of 0 gives ""; a negative length throws from the StringBuilder constructor.
     */
    private static String randomString(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
