package com.garbelix.ops;

import android.app.Application;
import android.content.Intent;

import com.garbelix.operations.notification.DefaultActivityNotificationImpl;
import com.garbelix.operations.notification.NotificationConfig;
import com.garbelix.tsh.bean.TSHybridAppearance;

/**
 * A ticket notification: a tap opens the launch Activity told the web app ("m_web_app" =
 * "ticket") and the ticket ("ticket_id").
 */
public class TSHActivityNotificationImpl extends DefaultActivityNotificationImpl implements TSHNotificationFactory {

    @Override
    public void notification(Application application, NotificationConfig config, TSHybridAppearance appearance) {
        // The appearance is not used here; the notification is built from the application and
        // config alone.
        notification(application, config);
    }

    @Override
    protected Intent launchIntent(Application application, NotificationConfig config) {
        // The extras go on the parent's launch Intent, so the target Activity stays the one the
        // parent chooses.
        return super.launchIntent(application, config)
                .putExtra("m_web_app", "ticket")
                .putExtra("ticket_id", config.getTicketId());
    }
}
