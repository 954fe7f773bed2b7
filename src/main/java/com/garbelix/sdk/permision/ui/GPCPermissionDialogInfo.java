/*
 * Holds the four texts of one SDK permission dialog, fixed once built.
 * GPCPermissionUIConfiguration keeps one per dialog: the request dialog and the "don't ask again"
 * dialog, for media and for notifications.
 */
package com.garbelix.sdk.permision.ui;

/**
 * The texts of the SDK's permission dialog.
 */
public class GPCPermissionDialogInfo {

    private final String title;
    private final String message;
    private final String negativeBtnText;
    private final String positiveBtnText;

    /**
     * Values are kept exactly as given; nothing here rejects null or empty texts.
     */
    public GPCPermissionDialogInfo(String title, String message, String negativeBtnText, String positiveBtnText) {
        this.title = title;
        this.message = message;
        this.negativeBtnText = negativeBtnText;
        this.positiveBtnText = positiveBtnText;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getNegativeBtnText() {
        return negativeBtnText;
    }

    public String getPositiveBtnText() {
        return positiveBtnText;
    }
}
