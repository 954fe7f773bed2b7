/*
 * Posts a notification on each call: from Android 8 it first registers the shared channel, then
 * wraps launchIntent in a PendingIntent and posts it under an id from randomIntValue. Subclasses
 * change what a tap opens by overriding launchIntent.
 */
package com.garbelix.operations.notification;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.garbelix.operations.utils.LogUtils;

/**
 * Shows a module's notification; a tap opens the app's launch Activity with the extras that
 * launchIntent adds.
 */
public class DefaultActivityNotificationImpl extends BaseNotificationFactory {
    private static final String TAG = "DefaultActivityNotificationImpl";

    public void notification(Application application, NotificationConfig config) {
        NotificationManager manager = (NotificationManager) application.getSystemService(Application.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = launchIntent(application, config);
        // Every notification uses the same request code, so FLAG_UPDATE_CURRENT makes each new
        // post replace the extras of earlier pending taps; Android 12 requires a mutability flag
        // such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(application, NOTIFICATION_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int id = randomIntValue();
        LogUtils.i(TAG, "notify id:" + id);
        manager.notify(id, notificationBuilder(application, pendingIntent, config).build());
    }

    /**
     * The Intent a tap starts: the launch Activity, brought to front.
     */
    protected Intent launchIntent(Application application, NotificationConfig config) {
        Intent intent = new Intent(application, getLaunchActivity(application));
        // NEW_TASK is needed to start an Activity from an Application context; CLEAR_TOP reuses
        // the launch Activity and closes any above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
