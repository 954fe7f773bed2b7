/*
 * The upload entry points each take a path or a GPCStorageFile, with or without a shelf time, and
 * the path forms are deprecated. prepare only builds a GPCStorageUpload. perform later sends it
 * and reports to its listener. The upload forms send at once and report to their listener.
 */
package com.garbelix.sdk.storage;

import com.garbelix.sdk.storage.bean.GPCStorageFile;
import com.garbelix.sdk.storage.bean.GPCStorageShelfTime;
import com.garbelix.sdk.storage.bean.GPCStorageUpload;
import com.garbelix.sdk.storage.listener.GPCCDNUploaderListener;

/**
 * Uploads files to the game's CDN storage (V1): at once, or prepared first and performed later.
 */
public interface GPCCDNUploader {

    @Deprecated
    GPCStorageUpload prepare(String filePath);

    @Deprecated
    GPCStorageUpload prepare(String filePath, GPCStorageShelfTime shelfTimeValidity);

    GPCStorageUpload prepare(GPCStorageFile file);

    GPCStorageUpload prepare(GPCStorageFile file, GPCStorageShelfTime shelfTimeValidity);

    @Deprecated
    void upload(String filePath, GPCCDNUploaderListener listener);

    void upload(GPCStorageFile file, GPCCDNUploaderListener listener);

    /**
     * Sends an upload made by prepare; its timestamp is the one taken when it was prepared, not
     * the time of this call.
     */
    void perform(GPCStorageUpload storageUpload, GPCCDNUploaderListener listener);

    @Deprecated
    void upload(String filePath, GPCStorageShelfTime shelfTimeValidity, GPCCDNUploaderListener listener);

    void upload(GPCStorageFile file, GPCStorageShelfTime shelfTimeValidity, GPCCDNUploaderListener listener);
}
