package com.garbelix.sdk.jarvis.utils;

/**
 * Name and version of one SDK built into the app.
 */
public class JSDKMeta {
    private final String name;
    private final String version;

    /**
     * Both values are stored as given; JSDKMetaUtil writes the name under "id".
     */
    public JSDKMeta(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
