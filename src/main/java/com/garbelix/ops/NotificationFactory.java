/*
 * A single method that shows a live chat notification from the app, its config and the chat's
 * appearance.
 */
package com.garbelix.ops;

import android.app.Application;

import com.garbelix.livechat.bean.LiveChatAppearance;
import com.garbelix.operations.notification.NotificationConfig;

/**
 * Shows the live chat's notifications.
 */
public interface NotificationFactory {
    void notification(Application application, NotificationConfig config, LiveChatAppearance appearance);
}
