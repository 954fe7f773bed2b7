package com.garbelix.sdk.bean;

/**
 * An app config handed to the SDK from outside: its raw text, the x-gpc-meta value that came with
 * it, and its type (0 primary, else plain).
 */
public class GPCExternalAppConfig {
    private final String raw;
    /**
     * Kept as received; this class neither checks nor decodes it.
     */
    private final String xData;
    private final int type;
    private final boolean localConfig;

    /**
     * Every field is final; build a new object to change any of them.
     */
    public GPCExternalAppConfig(String raw, String xData, int type, boolean localConfig) {
        this.raw = raw;
        this.xData = xData;
        this.type = type;
        this.localConfig = localConfig;
    }

    public String getRaw() {
        return raw;
    }

    public String getXData() {
        return xData;
    }

    public int getType() {
        return type;
    }

    public boolean isLocalConfig() {
        return localConfig;
    }
}
