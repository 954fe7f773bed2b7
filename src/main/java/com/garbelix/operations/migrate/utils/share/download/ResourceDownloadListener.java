package com.garbelix.operations.migrate.utils.share.download;

import com.garbelix.operations.migrate.error.GPCException;

import java.io.File;

/**
 * Reports download progress and the outcome; onSuccess hands over the file on disk.
 */
public interface ResourceDownloadListener {
    void onSuccess(File file);

    /**
     * The share of the file written so far, 0 to 100.
     */
    void onDownloadProgress(float progress);

    void onFailure(GPCException exception);
}
