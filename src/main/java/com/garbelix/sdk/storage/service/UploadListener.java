package com.garbelix.sdk.storage.service;

import com.garbelix.sdk.error.GPCException;

/**
 * StorageService reports an upload's start, progress and outcome through this.
 */
public interface UploadListener {
    void onStart();

    void onProgress(long progress, long max);

    /**
     * The URL of the uploaded file.
     */
    void onSuceess(String url);

    void onFailure(GPCException exception);
}
