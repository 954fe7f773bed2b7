package com.garbelix.operations.migrate.utils.share;

/**
 * How a share ended: the share sheet was shown, or why it was not.
 */
public interface OnShareResultListener {
    void onSuccess();

    /**
     * The message gives the reason; onSuccess takes none.
     */
    void onFailed(String message);
}
