/*
 * Holds shared string constants: a flag name, event-log names, persistence file names, and a
 * deprecated nested class that derives strings from stored letter strings at runtime. Each getPn
 * passes its keyPartn through getKey to undod. undod shifts every letter back ten places within
 * its own case, leaves other characters unchanged, and then reverses the result.
 */
package com.garbelix.operations.migrate.utils.common;

public final class Constant {
    public static final String FLAG_IGNORE_APIGATEWAY_DIGEST = "flag_ignore_apigateway_digest";

    //web item info cache
    public static final String EVENT_LOGS_ITEM_CACHE_ERROR = "payment.itemcache";
    // Fall Flat backup error log
    public static final String EVENT_LOGS_GAME_ITEMS_BACKUP_ERROR = "payment.items.backup";
    public static final String EVENT_LOGS_GAME_ITEMS_FALLFLAT_ERROR = "payment.items.fallflat";

    /**
     * Each value here is used as a file name, so changing one changes which store the name refers
     * to.
     */
    public static class PERSISTENCE_FILE_NAME {
        public static final String PAYMENT_MESSAGE = "payment_message";
        public static final String OPS_PAYMENT_MESSAGE = "ops_payment_message";
        public static final String OPS_STORAGE_V_2_STATUS = "ops_storage_v2_status";
        public static final String SDK_LEGACY_TASK = "OPS_legacy_task";
    }

    @Deprecated
    public static class DEPRECATED_FIELD {
        private static final String keyPart1 = "nSQQS";
        private static final String keyPart2 = "zwkdcowsd_xysccoc_rcobpob_dckv_qqs";
        private static final String keyPart3 = "ns_qqs";
        private static final String keyPart4 = "kdkn_unc_qqs";
        private static final String keyPart5 = "qqs";
        private static final String keyPart6 = "nsqqs";
        private static final String keyPart7 = "oqkccow_oqkbydc_rcez_qqs";
        private static final String keyPart8 = "uckd_imkqov_uncqqs";
        private static final String keyPart9 = "ovsp_NSEomsfon_UNCQQS";
        private static final String keyPart10 = "xysccoc_xsqyv_qqs";
        private static final String keyPart11 = "DBYZCCKZ_QQS";

        public static String getP1() {
            return getKey(keyPart1);
        }

        public static String getP2() {
            return getKey(keyPart2);
        }

        public static String getP3() {
            return getKey(keyPart3);
        }

        public static String getP4() {
            return getKey(keyPart4);
        }

        public static String getP5() {
            return getKey(keyPart5);
        }

        public static String getP6() {
            return getKey(keyPart6);
        }

        public static String getP7() {
            return getKey(keyPart7);
        }

        public static String getP8() {
            return getKey(keyPart8);
        }

        public static String getP9() {
            return getKey(keyPart9);
        }

        public static String getP10() {
            return getKey(keyPart10);
        }

        public static String getP11() {
            return getKey(keyPart11);
        }

        /**
         * Letters are shifted first and the string is reversed after: as a trace, "ab" becomes
         * "qr" and then "rq". Underscores, digits and other characters pass through unchanged.
         */
        private static String undod(String s) {
            char[] chars = s.toCharArray();
            StringBuilder builder = new StringBuilder();
            for (char c : chars) {
                builder.append(encrypt(c, -10));
            }
            return new StringBuffer(builder.toString()).reverse().toString();
        }

        /**
         * k % 26 keeps the shift within one alphabet length, and a single wrap of 26 brings the
         * letter back into range. With k of -10, 'k' goes to 'a', but 'b' falls below 'a' and
         * wraps to 'r'. The compound assignment narrows the int sum back to char.
         */
        private static char encrypt(char c, int k) {
            char ret = c;
            //shift english letters, other characters stay unchanged
            if (c >= 'a' && c <= 'z') {
                ret += (k % 26);
                if (ret < 'a') {
                    ret += 26;
                } else if (ret > 'z') {
                    ret -= 26;
                }
            } else if (c >= 'A' && c <= 'Z') {
                ret += k % 26;
                if (ret < 'A') {
                    ret += 26;
                } else if (ret > 'Z') {
                    ret -= 26;
                }
            }
            return ret;
        }

        private static String getKey(String key) {
            return undod(key);
        }

    }

}
