/*
 * Carries the loaded primary app config as the object of a "primary_app_config_notification", so
 * whoever gets that notification can read the config from it.
 */
package com.garbelix.operations.migrate.notification.bean;

import com.garbelix.operations.migrate.bean.PrimaryAppConfig;

/**
 * The object of a "primary_app_config_notification".
 */
public class LoadedPrimaryAppConfigEvent {

    private PrimaryAppConfig primaryAppConfig;

    public PrimaryAppConfig getPrimaryAppConfig() {
        return primaryAppConfig;
    }

    public void setPrimaryAppConfig(PrimaryAppConfig primaryAppConfig) {
        this.primaryAppConfig = primaryAppConfig;
    }
}
