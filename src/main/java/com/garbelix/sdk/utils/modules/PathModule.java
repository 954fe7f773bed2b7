package com.garbelix.sdk.utils.modules;

import java.io.File;

/**
 * Where the SDK keeps its files: under "gpc" in the app's files directory. Directory paths end
 * with a separator.
 */
public class PathModule {

    /**
     * Resolved from the current context on every call, e.g. filesDir "/data/f" gives
     * "/data/f/gpc/".
     */
    private String root() {
        return ModulesManager.getContext().getFilesDir().getAbsolutePath() + File.separator + "gpc" + File.separator;
    }

    /**
     * The directory of the data caches, one subdirectory each.
     */
    public String getDataCachePath() {
        return root() + "datacache" + File.separator;
    }

    /**
     * No trailing separator, unlike directories: ("a", "b.json") gives
     * ".../gpc/datacache/a/b.json".
     */
    public String getDataCacheFilePath(String directory, String fileName) {
        return getDataCachePath() + directory + File.separator + fileName;
    }

    public String getAgreementSigningResponseCachePath() {
        return root() + "agreementsigning" + File.separator;
    }
}
