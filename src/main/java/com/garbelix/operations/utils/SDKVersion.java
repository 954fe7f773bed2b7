/*
 * Turns a raw version name and integer code into four display forms: codebase, distribution,
 * in-production and user-agent. The constructor removes one leading "v", then picks a formatter. A
 * name containing "beta" or "alpha" (in any case) gets PreReleaseVersion; any other name gets
 * ProductionVersion. Each getter delegates to that formatter, which is chosen once and never
 * changed. The computed strings are logged at debug level during construction.
 */
package com.garbelix.operations.utils;

import android.text.TextUtils;

import java.util.Locale;

public class SDKVersion {

    private static final String TAG = "SDKVersion";
    protected String versionName;
    protected int versionCode;
    private VersionFormat versionNameStruct;

    /**
     * versionName must be non-null, since parse calls toLowerCase on it at once.
     */
    public SDKVersion(String versionName, int versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        parse();
    }

    private void parse() {
        LogUtils.d(TAG, "Origin:" + versionName);

        // Only one leading "v" or "V" is removed. For example "V2.0-beta" becomes "2.0-beta", and
        // the stored field is changed too.
        if (versionName.toLowerCase(Locale.US).startsWith("v")) {
            versionName = versionName.substring(1);
        }

        // The check ignores case. For example "2.0-BETA" with code 3 gives codebase "2.0-BETA+3"
        // and distribution "v2.0-BETA".
        if (versionName.toLowerCase(Locale.US).contains("beta") || versionName.toLowerCase(Locale.US)
                .contains("alpha")) {
            // is pre-release
            LogUtils.d(TAG, "PreRelease");
            versionNameStruct = new PreReleaseVersion(versionName, versionCode);
        } else {
            LogUtils.d(TAG, "ProductionRelease");
            versionNameStruct = new ProductionVersion(versionName, versionCode);
        }
        LogUtils.d(TAG, "Codebase:" + versionNameStruct.formatCodebase());
        LogUtils.d(TAG, "InProduction:" + versionNameStruct.formatInProduction());
        LogUtils.d(TAG, "UserAgentComment:" + versionNameStruct.formatUserAgent());
        LogUtils.d(TAG, "Distribution:" + versionNameStruct.formatDistribution());
    }

    public String getCodebaseVersionName() {
        return versionNameStruct.formatCodebase();
    }

    public String getDistributionVersionName() {
        return versionNameStruct.formatDistribution();
    }

    public String getGeneralName() {
        return getInProductionVersionName();
    }

    public String getInProductionVersionName() {
        return versionNameStruct.formatInProduction();
    }

    public String getInProductionVersionNameWithV() {
        String startV = "v";
        return startV + versionNameStruct.formatInProduction();
    }

    public String getUserAgentCommentVersionName() {
        return versionNameStruct.formatUserAgent();
    }

    public static abstract class VersionFormat {

        public String versionName;
        public int versionCode;

        public VersionFormat(String versionName, int versionCode) {
            this.versionName = versionName;
            this.versionCode = versionCode;
        }

        public abstract String formatCodebase();
        public abstract String formatDistribution();
        public abstract String formatInProduction();
        public abstract String formatUserAgent();
    }

    /**
     * Distribution:v3.5.1.pre ;
     * Codebase:3.5.1.pre+1 ;
     * UserAgentComment:3.5.1.pre+1;
     * InProduction:3.5.1.pre+1;
     */
    public static class PreReleaseVersion extends VersionFormat {

        /**
         * With name "3.5.1.pre" and code 1 this yields "3.5.1.pre+1". The codebase, in-production
         * and user-agent forms all use it.
         */
        public static String formatPattern = "%s+%d";

        public PreReleaseVersion(String versionName, int versionCode) {
            super(versionName, versionCode);
        }

        @Override
        public String formatCodebase() {
            return String.format(Locale.US, formatPattern, versionName, versionCode);
        }

        @Override
        public String formatDistribution() {
            // The pre-release distribution form is the name with a "v" added and no code, for
            // example "v3.5.1.pre".
            String startV = "v";
            return startV + versionName;
        }

        @Override
        public String formatInProduction() {
            return String.format(Locale.US, formatPattern, versionName, versionCode);
        }

        @Override
        public String formatUserAgent() {
            return String.format(Locale.US, formatPattern, versionName, versionCode);
        }
    }

    /**
     * Distribution:v1.4.9 ; Codebase:1.4.9+1; UserAgentComment:1.4.9+1;
     * InProduction:1.4.9.1;
     */
    public static class ProductionVersion extends VersionFormat {

        public static final String SEPARATOR = "-";
        public String codebaseName;
        public String suffix;

        public ProductionVersion(String versionName, int versionCode) {
            super(versionName, versionCode);
            // "1.4.9-su2.1" splits into ["1.4.9", "su2.1"], giving codebaseName "1.4.9" and suffix
            // "su2.1". If the name consists only of hyphens, split returns an empty array: suffix
            // then stays null and codebaseName keeps the full name.
            String[] members = versionName.split(SEPARATOR);
            codebaseName = versionName;
            if (members.length != 0) {
                suffix = "";
                for (int i = 0; i < members.length; i++) {
                    if (i == 0) {
                        codebaseName = members[i];
                    }

                    // The first piece never counts as a suffix. If several later pieces contain
                    // "su", the last one wins.
                    if (i > 0 && members[i].contains("su")) {
                        suffix = members[i];
                    }
                }
            }
        }

        @Override
        public String formatCodebase() {
            return String.format(Locale.US, "%s+%d", versionName, versionCode);
        }

        @Override
        public String formatDistribution() {
            String startV = "v";
            if (TextUtils.isEmpty(suffix)) {
                return startV + versionName;
            } else {
                return startV + codebaseName;
            }
        }

        @Override
        public String formatInProduction() {
            if (TextUtils.isEmpty(suffix)) {
                return String.format(Locale.US, "%s.%d", versionName, versionCode);
            } else {
                // Dots are removed from the suffix. "1.4.9-su2.1" with code 7 gives
                // "1.4.9.su21.7", and its distribution form is "v1.4.9".
                return String.format(Locale.US, "%s.%s.%d", codebaseName, suffix.replace(".", ""), versionCode);
            }
        }

        @Override
        public String formatUserAgent() {
            return String.format(Locale.US, "%s+%d", versionName, versionCode);
        }
    }
}
