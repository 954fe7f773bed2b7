package com.garbelix.util;

import java.util.Locale;

public class VersionUtil {

    public static final String SDK_VERSION_NAME = "1.0.0";
    public static final int SDK_VERSION_CODE = 1;

    /**
     * Both constants are compile-time constants that get inlined into callers, so callers see a
     * change only after recompiling.
     */
    public static final Version version = new Version(SDK_VERSION_NAME, SDK_VERSION_CODE);

    /**
     * The plain version name, e.g. "1.0.0"; event-collection config keys are "sdk-" plus this.
     */
    public static String getSDKVersion() {
        return SDK_VERSION_NAME;
    }

    /**
     * A version name and code in the formats of operations' SDKVersion (one leading "v" is
     * dropped).
     */
    public static class Version {
        private final String versionName;
        private final int versionCode;

        public Version(String versionName, int versionCode) {
            // Only the first character is checked, ignoring case, so "V2.0" and "v2.0" both give
            // "2.0". versionName must not be null.
            this.versionName = versionName.toLowerCase(Locale.US).startsWith("v") ? versionName.substring(1) : versionName;
            this.versionCode = versionCode;
        }

        /**
         * Name plus code, e.g. "1.0.0" and 1 give "1.0.0+1".
         */
        public String getCodebaseVersionName() {
            // Locale.US keeps the code in ASCII digits on every device locale.
            return String.format(Locale.US, "%s+%d", versionName, versionCode);
        }
    }
}
