package com.garbelix.sdk.notification.bean;

import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;

/**
 * The object of a "primary_app_config_notification": the config, the server time it carries and
 * when it was requested.
 */
public class LoadedPrimaryAppConfigEvent {
    private GPCPrimaryAppConfig primaryAppConfig;
    private GPCEasternStandardTime time;
    /**
     * Starts at 0, the same value as a config handed in from outside, until setRequestTime runs.
     */
    private long requestTime;

    public GPCPrimaryAppConfig getPrimaryAppConfig() {
        return primaryAppConfig;
    }

    public void setPrimaryAppConfig(GPCPrimaryAppConfig primaryAppConfig) {
        this.primaryAppConfig = primaryAppConfig;
    }

    public GPCEasternStandardTime getTime() {
        return time;
    }

    public void setTime(GPCEasternStandardTime time) {
        this.time = time;
    }

    /**
     * When the config was requested from the server (ms); -1 for a local backup, 0 for a config
     * handed in from outside.
     */
    public long getRequestTime() {
        return requestTime;
    }

    /**
     * -1 and 0 are markers, not times. Compare against them before treating the value as a time.
     */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }
}
