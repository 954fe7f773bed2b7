package com.garbelix.sdk.storage.bean;

/**
 * A local file to upload (V1), under the given name (a unique one is made when it is empty),
 * with the game's signature of it (the SDK signs it when it is empty).
 */
public class GPCStorageFile {

    private final String realFilePath;
    /**
     * Not final: an empty name is replaced by a generated unique one through setFileName.
     */
    private String fileName;
    /**
     * Empty means the SDK signs the file itself.
     */
    private final String signature;

    public GPCStorageFile(String realFilePath, String fileName, String signature) {
        this.realFilePath = realFilePath;
        this.fileName = fileName;
        this.signature = signature;
    }

    public String getRealFilePath() {
        return realFilePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSignature() {
        return signature;
    }
}
