package com.garbelix.sdk.storage.listener;

import com.garbelix.sdk.error.GPCException;

/**
 * V1 listener; onSuccess gets only the URL of the file.
 */
public interface GPCCDNUploaderListener {
    void onStart();

    void onProgress(long progress, long total);

    /**
     * The URL of the uploaded file.
     */
    void onSuccess(String url);

    void onFailure(GPCException exception);
}
