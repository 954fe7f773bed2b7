package com.garbelix.sdk.bean;

/**
 * An app config as the server sends it: its raw text.
 */
public class GPCAppConfig {
    /**
     * Kept unparsed; readers parse the text themselves.
     */
    private String rawString;
    /**
     * False unless set, so a config counts as freshly loaded by default.
     */
    private boolean localConfig;

    public String getRawString() {
        return rawString;
    }

    public void setRawString(String rawString) {
        this.rawString = rawString;
    }

    /**
     * Whether it is the copy stored on the device rather than one just loaded.
     */
    public boolean isLocalConfig() {
        return localConfig;
    }

    public void setLocalConfig(boolean localConfig) {
        this.localConfig = localConfig;
    }
}
