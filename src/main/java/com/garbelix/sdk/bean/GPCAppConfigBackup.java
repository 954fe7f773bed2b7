package com.garbelix.sdk.bean;

/**
 * The stored copy of an app config that a failed load falls back to, and when it was stored (ms).
 */
public class GPCAppConfigBackup {
    public GPCAppConfig appConf;
    /**
     * Stays 0 until a writer sets it along with appConf.
     */
    public long backupsTimeStamp;
}
