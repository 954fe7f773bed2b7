package com.garbelix.operations.base;

import android.app.Application;

import com.garbelix.operations.OperationsSDKApplication;
import com.garbelix.operations.notification.NotificationConfig;

import java.util.Map;

/**
 * A module of the operations SDK (ticket, live chat): it claims the remote pushes of its web app
 * and shows them.
 */
public abstract class OperationsSDKBaseModule {

    /**
     * True once the operations SDK is initialized.
     */
    public boolean isReady() {
        // There is no separate ready flag: this reads the application set by
        // OperationsSDK.initialize.
        return OperationsSDKApplication.sApplication != null;
    }

    /**
     * True when the push with these data belongs to this module.
     */
    public abstract boolean enableDidReceiveRemoteNotifications(Map<String, String> data);

    /**
     * Called after processNotificationData, with a config that already holds the title, the push's
     * "msg" and the icon.
     */
    public abstract void notification(Application application, NotificationConfig config);

    /**
     * Copies what the module needs from the push data into the config; the default takes nothing.
     */
    public void processNotificationData(NotificationConfig config, Map<String, String> data) {
    }
}
