/*
 * One-method contract for raising a ticket notification from its configuration and appearance;
 * TSHActivityNotificationImpl implements it and ignores the appearance.
 */
package com.garbelix.ops;

import android.app.Application;

import com.garbelix.operations.notification.NotificationConfig;
import com.garbelix.tsh.bean.TSHybridAppearance;

/**
 * Shows the ticket service's notifications.
 */
public interface TSHNotificationFactory {
    void notification(Application application, NotificationConfig config, TSHybridAppearance appearance);
}
