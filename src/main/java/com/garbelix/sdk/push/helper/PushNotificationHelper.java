/*
 * All four public entry points call one private show. The layouts differ only in two flags, image
 * and button. show needs the app's launch intent and posts on GPCPushMessage's channel from
 * Android O up. It downloads the image on the calling thread, so layouts 2 and 4 can block while
 * the download runs.
 */
package com.garbelix.sdk.push.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbelix.sdk.push.GPCPushMessage;
import com.garbelix.util.LogUtils;
import com.garbelix.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * The notifications of the push layouts: 1 is text, 2 text with the message's image, 3 text with a
 * button, 4 text with image and button. A tap opens the app's launch activity with the message's
 * extras (the body with "extra", the button with the button's extra) and the notification's id
 * under "notification_id".
 */
public class PushNotificationHelper {
    private static final String TAG = "PushNotificationHelper";
    /**
     * Used for both the connect and the read timeout, so one download can wait about 20 s before
     * giving up.
     */
    private static final int IMAGE_TIMEOUT_MS = 10000;

    /**
     * Fields are public and unchecked. smallIconId must name a valid drawable, because Android
     * rejects a notification without a small icon. An iconId of 0 or less falls back to the app
     * icon.
     */
    public static class NotificationData {
        public String title;
        public String content;
        public String extra;
        public String imageUrl;
        public String buttonName;
        public String buttonExtra;
        public int iconId;
        public int smallIconId;
        /**
         * Applied after originBundle, so on a shared key these win. The "extra" and
         * "notification_id" values then override both.
         */
        public Bundle clickExtras;
        public Bundle originBundle;
    }

    public static void showLayout1Notification(Context context, NotificationData data) {
        show(context, data, false, false);
    }

    public static void showLayout2Notification(Context context, NotificationData data) {
        show(context, data, true, false);
    }

    public static void showLayout3Notification(Context context, NotificationData data) {
        show(context, data, false, true);
    }

    public static void showLayout4Notification(Context context, NotificationData data) {
        show(context, data, true, true);
    }

    /**
     * withImage tries the image and falls back to big text. withButton adds the action only when
     * buttonName is non-empty.
     */
    private static void show(Context context, NotificationData data, boolean withImage, boolean withButton) {
        // Every tap intent is a copy of this one; without a launch activity there is nothing to
        // open, so nothing is posted.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            LogUtils.w(TAG, "no launch activity, notification not shown");
            return;
        }
        // The id is drawn from 0 to 49999. Two notifications can draw the same id, and then the
        // later one replaces the earlier.
        int notificationId = new Random().nextInt(50000);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from Android O. Creating an existing channel id again keeps the
        // channel, so repeating this on every call is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel of the default push notification (GPCPushMessage).
            nm.createNotificationChannel(new NotificationChannel(GPCPushMessage.CHANNEL_ID, GPCPushMessage.CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, GPCPushMessage.CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The body tap uses part 0 and data.extra.
        builder.setSmallIcon(data.smallIconId)
                .setLargeIcon(largeIcon(context, data.iconId))
                .setContentTitle(data.title)
                .setContentText(data.content)
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, launchIntent, data, data.extra, notificationId, 0));

        // A failed download returns null here and falls through to the big-text style, just like
        // layouts 1 and 3.
        Bitmap image = withImage ? loadImage(data.imageUrl) : null;
        if (image != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setSummaryText(data.content));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(data.content));
        }
        if (withButton && !TextUtils.isEmpty(data.buttonName)) {
            // Icon 0 gives the action no icon. The button uses part 1 and buttonExtra.
            builder.addAction(new Notification.Action.Builder(0, data.buttonName,
                    openIntent(context, launchIntent, data, data.buttonExtra, notificationId, 1)).build());
        }
        nm.notify(notificationId, builder.build());
    }

    /**
     * Example: for notification id 1234 the body gets request code 2468 and the button 2469. The
     * largest code, 49999*2+1 = 99999, fits an int easily.
     */
    private static PendingIntent openIntent(Context context, Intent launchIntent, NotificationData data, String extra,
                                            int notificationId, int part) {
        // A fresh copy per call keeps the body's and the button's extras apart.
        Intent intent = new Intent(launchIntent);
        if (data.originBundle != null) {
            intent.putExtras(data.originBundle);
        }
        if (data.clickExtras != null) {
            intent.putExtras(data.clickExtras);
        }
        intent.putExtra("extra", extra);
        intent.putExtra("notification_id", notificationId);
        // If the launch activity is already on top, the tap reuses it through onNewIntent instead
        // of starting another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification and part has its own request code, so that one does not take the
        // extras of another.
        return PendingIntent.getActivity(context, notificationId * 2 + part, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Bitmap largeIcon(Context context, int iconId) {
        // Skips decoding for iconId 0 or less. decodeResource returns null when it cannot decode,
        // and both cases use the app icon.
        Bitmap icon = iconId > 0 ? BitmapFactory.decodeResource(context.getResources(), iconId) : null;
        return icon != null ? icon : Utils.getApplicationIconBitmap(context);
    }

    /**
     * The message's image, or null (then the notification shows text only) when it cannot be had.
     */
    private static Bitmap loadImage(String imageUrl) {
        // A null or empty URL means no download at all.
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_TIMEOUT_MS);
            // Any status other than 200 gives no image.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.w(TAG, "image not loaded: " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which also leads to the
                // text style.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Bad URLs, timeouts and IO errors all end here as null, so the notification is still
            // posted with text.
            LogUtils.e(TAG, "image not loaded: " + imageUrl, e);
            return null;
        } finally {
            // Runs on every path, after try-with-resources has closed the stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
