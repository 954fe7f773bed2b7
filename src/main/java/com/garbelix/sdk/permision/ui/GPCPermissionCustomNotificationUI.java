package com.garbelix.sdk.permision.ui;

import com.garbelix.sdk.permision.listener.OnPermissionCustomUIOperationListener;

/**
 * The game's own UI of the notification permission; it tells the operation listener what the
 * player chose.
 */
public interface GPCPermissionCustomNotificationUI {
    /**
     * Before the system asks.
     */
    void showRequestNotificationUI(OnPermissionCustomUIOperationListener listener);

    /**
     * After a denial with "don't ask again": positive goes to the settings page.
     */
    void showNoAskedNotificationUI(OnPermissionCustomUIOperationListener listener);
}
