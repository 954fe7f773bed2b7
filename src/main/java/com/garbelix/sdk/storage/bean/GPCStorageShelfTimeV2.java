package com.garbelix.sdk.storage.bean;

/**
 * How long the storage keeps an uploaded file (V2); no shelf time (null) keeps it for good.
 */
public enum GPCStorageShelfTimeV2 {
    /**
     * No days here; pass null instead of a value to keep the file for good.
     */
    THREE_DAYS,
    EIGHT_DAYS,
    THIRTY_DAYS
}
