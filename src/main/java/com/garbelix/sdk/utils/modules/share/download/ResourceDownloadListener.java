package com.garbelix.sdk.utils.modules.share.download;

import com.garbelix.sdk.error.GPCException;

import java.io.File;

/**
 * The end of a download: the file, or the error.
 */
public interface ResourceDownloadListener {
    void onSuccess(File file);

    /**
     * InternalShareModule reads the exception without a null check.
     */
    void onFailure(GPCException exception);
}
