package com.garbelix.ops;

import android.app.Application;
import android.content.Intent;

import com.garbelix.livechat.bean.LiveChatAppearance;
import com.garbelix.operations.notification.DefaultActivityNotificationImpl;
import com.garbelix.operations.notification.NotificationConfig;

/**
 * A live chat notification: a tap opens the launch Activity told that it is about the live chat
 * ("m_web_app" = "livechat").
 */
public class LiveChatNotificationFactory extends DefaultActivityNotificationImpl implements NotificationFactory {

    @Override
    public void notification(Application application, NotificationConfig config, LiveChatAppearance appearance) {
        // The appearance is ignored; the notification is built from the config alone.
        notification(application, config);
    }

    @Override
    protected Intent launchIntent(Application application, NotificationConfig config) {
        // The extra is added to the superclass's launch intent, so everything the superclass sets
        // is kept.
        return super.launchIntent(application, config).putExtra("m_web_app", "livechat");
    }
}
