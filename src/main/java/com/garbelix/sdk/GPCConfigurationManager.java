/*
 * Holds one GPCConfiguration in a single shared instance, reached through sharedInstance.
 */
package com.garbelix.sdk;

public class GPCConfigurationManager {
    private static final GPCConfigurationManager sInstance = new GPCConfigurationManager();
    private GPCConfiguration configuration;

    public static GPCConfigurationManager sharedInstance() {
        return sInstance;
    }

    /**
     * Null until setConfiguration is first called; each later call replaces the held
     * configuration.
     */
    public GPCConfiguration configuration() {
        return configuration;
    }

    public void setConfiguration(GPCConfiguration configuration) {
        this.configuration = configuration;
    }
}
