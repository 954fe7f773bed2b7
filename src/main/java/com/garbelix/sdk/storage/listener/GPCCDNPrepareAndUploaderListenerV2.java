package com.garbelix.sdk.storage.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.storage.bean.GPCCDNUploaderResultV2;
import com.garbelix.sdk.storage.bean.GPCCNDPrepareResultV2;

/**
 * Like GPCCDNUploaderListenerV2, but onStart carries what the storage reserved before the file is
 * sent.
 */
public interface GPCCDNPrepareAndUploaderListenerV2 {
    /**
     * The upload is prepared and begins: where the file will be.
     */
    void onStart(GPCCNDPrepareResultV2 prepareResult);

    void onProgress(long bytesWritten, long totalSize);

    void onSuccess(GPCCDNUploaderResultV2 result);

    void onFailure(GPCException exception);
}
