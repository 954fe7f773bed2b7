package com.garbelix.sdk.permision.listener;

/**
 * What the player chose in the game's own permission UI.
 */
public interface OnPermissionCustomUIOperationListener {
    /**
     * The player agreed; in a no-asked UI this leads to the settings page.
     */
    void onPositiveClick();

    void onNegativeClick();
}
