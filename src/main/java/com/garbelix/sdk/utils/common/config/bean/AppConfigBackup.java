package com.garbelix.sdk.utils.common.config.bean;

/**
 * A locally stored config and when it was stored (ms).
 */
public class AppConfigBackup<T> {
    public T appConf;
    /**
     * Milliseconds at the time appConf was stored.
     */
    public long backupsTimeStamp;
}
