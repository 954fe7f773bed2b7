package com.garbelix.sdk.permision.listener;

import android.content.DialogInterface;

/**
 * The buttons of the SDK's permission dialog.
 */
public interface OnPermissionDialogClickListener {
    /**
     * Each button gets its own dialog, e.g. to dismiss it.
     */
    void positiveButtonClick(DialogInterface dialog);

    void negativeButtonClick(DialogInterface dialog);
}
