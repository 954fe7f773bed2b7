package com.garbelix.sdk.bean;

/**
 * The stored copy of the primary app config that a failed load falls back to, and when it was
 * stored (ms).
 */
public class GPCPrimaryAppConfigBackup {
    public GPCPrimaryAppConfig appConf;
    /**
     * Stays 0 until a writer sets it along with appConf.
     */
    public long backupsTimeStamp;
}
