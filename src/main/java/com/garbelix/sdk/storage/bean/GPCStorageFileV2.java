package com.garbelix.sdk.storage.bean;

/**
 * A local file to upload (V2) into one of the game's storages, under a unique file name, with a
 * payload of the game's own that the storage keeps beside it.
 */
public class GPCStorageFileV2 {

    private final String storageName;
    private final String realFilePath;
    /**
     * The name the file is stored under; the caller keeps it unique in the storage.
     */
    private final String uniqueFileName;
    /**
     * Kept beside the file and handed back in the prepare and upload results.
     */
    private final String payload;

    public GPCStorageFileV2(String storageName, String realFilePath, String uniqueFileName, String payload) {
        this.storageName = storageName;
        this.realFilePath = realFilePath;
        this.uniqueFileName = uniqueFileName;
        this.payload = payload;
    }

    public String getStorageName() {
        return storageName;
    }

    public String getRealFilePath() {
        return realFilePath;
    }

    public String getUniqueFileName() {
        return uniqueFileName;
    }

    public String getPayload() {
        return payload;
    }
}
