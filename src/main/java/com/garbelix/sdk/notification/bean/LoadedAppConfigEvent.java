package com.garbelix.sdk.notification.bean;

import com.garbelix.sdk.bean.GPCAppConfig;
import com.garbelix.sdk.bean.GPCEasternStandardTime;

/**
 * The object of an "app_config_notification": the config and the server time it carries.
 */
public class LoadedAppConfigEvent {
    /**
     * Both fields are null until set. The event is filled after construction, so readers should
     * check before use.
     */
    private GPCAppConfig appConfig;
    private GPCEasternStandardTime time;

    public GPCAppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(GPCAppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public GPCEasternStandardTime getTime() {
        return time;
    }

    public void setTime(GPCEasternStandardTime time) {
        this.time = time;
    }
}
