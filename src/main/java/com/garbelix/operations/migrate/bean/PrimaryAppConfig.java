package com.garbelix.operations.migrate.bean;

/**
 * The game's primary app config, as far as the operations SDK reads it.
 */
public class PrimaryAppConfig {

    /**
     * This is kept as raw text, and each reader parses it into JSON itself.
     */
    private String metaData;

    /**
     * The config's meta data: JSON text (with the API gateway server list under "apis").
     */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
