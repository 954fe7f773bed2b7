package com.garbelix.sdk.storage.bean;

/**
 * How long the storage keeps an uploaded file (V1).
 */
public enum GPCStorageShelfTime {
    THREE_DAYS(3),
    EIGHT_DAYS(8),
    THIRTY_DAYS(30);

    /**
     * Sent as the days of StorageService.uploadWithTimeValidity.
     */
    private final int days;

    GPCStorageShelfTime(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }
}
