/*
 * Callbacks of a V2 upload; unlike the prepare-and-upload listener, onStart carries no prepare
 * result.
 */
package com.garbelix.sdk.storage.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.storage.bean.GPCCDNUploaderResultV2;

public interface GPCCDNUploaderListenerV2 {
    void onStart();

    void onProgress(long bytesWritten, long totalSize);

    void onSuccess(GPCCDNUploaderResultV2 result);

    void onFailure(GPCException exception);
}
