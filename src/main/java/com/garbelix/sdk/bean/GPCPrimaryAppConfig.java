package com.garbelix.sdk.bean;

/**
 * The app's primary config as the server sends it.
 */
public class GPCPrimaryAppConfig {
    private String metaData;

    /**
     * The config's encrypted server-list meta data, "" when it carries none.
     */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
