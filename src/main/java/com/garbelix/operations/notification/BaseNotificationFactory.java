/*
 * Helpers for subclasses that build notifications. getLaunchActivity resolves the app's launcher
 * activity class by name. notificationBuilder creates a NotificationCompat.Builder on the channel
 * id in NOTIFICATION_CHANNEL_ID, filled from a NotificationConfig and the given content intent.
 * randomIntValue returns a logged random number.
 */
package com.garbelix.operations.notification;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.garbelix.operations.utils.LogUtils;
import com.garbelix.operations.utils.Utils;

import java.util.Random;

public abstract class BaseNotificationFactory {

    /**
     * These fields are public and not final, so other code can reassign them. notificationBuilder
     * reads the channel id each time it is called.
     */
    public static String NOTIFICATION_CHANNEL_NAME = "TS";
    public static String NOTIFICATION_CHANNEL_ID = "100001";
    public static int NOTIFICATION_REQUEST_CODE = 1;
    private static final String TAG = "BaseNotificationFactory";

    public Class<?> getLaunchActivity(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        // If the class cannot be loaded by name, the exception is logged and null is returned.
        try {
            return Class.forName(className);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return null;
    }

    public NotificationCompat.Builder notificationBuilder(Application context, PendingIntent pendingIntent, NotificationConfig config) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(config.getTitle())
                .setContentText(config.getContent()) // 内容
                .setWhen(config.getWhen()) //设置通知的显示时间
                .setSmallIcon(config.getSmallIcon())
                .setAutoCancel(true) // 点击后消失
                .setContentIntent(pendingIntent);

        // A positive large-icon resource id is decoded and used. Otherwise the application icon
        // bitmap is tried, and if that is null the builder has no large icon.
        if (config.getLargeIcon() > 0) {
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), config.getLargeIcon());
            builder.setLargeIcon(bm);
        } else {
            Bitmap appIconBitmap = Utils.getApplicationIconBitmap(context);
            if (appIconBitmap != null) {
                builder.setLargeIcon(appIconBitmap);
            }
        }

        return builder;
    }

    /**
     * Uses a new Random on each call and returns a value from 0 to 49999 inclusive.
     */
    public int randomIntValue() {
        Random rand = new Random();
        int randomValue = rand.nextInt(50000);
        LogUtils.i(TAG, "randomIntValue:" + randomValue);
        return randomValue;
    }

}
