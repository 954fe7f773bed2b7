package com.garbelix.sdk.utils.modules.share;

/**
 * The end of a share: it reached the share sheet, or failed with a message.
 */
public interface OnShareResultListener {
    /**
     * Gets an exception's message, possibly null, or a readable error code.
     */
    void onFailed(String message);

    void onSuccess();
}
