package com.garbelix.sdk.permision.ui;

import com.garbelix.sdk.permision.listener.OnPermissionCustomUIOperationListener;

/**
 * The game's own UI of the media permission; it tells the operation listener what the player
 * chose.
 */
public interface GPCPermissionCustomMediaUI {
    /**
     * Before the system asks.
     */
    void showRequestMediaUI(OnPermissionCustomUIOperationListener listener);

    /**
     * After a denial with "don't ask again": positive goes to the settings page.
     */
    void showNoAskedMediaUI(OnPermissionCustomUIOperationListener listener);
}
