/*
 * Builds a push message from JSON or a Bundle of string extras, stores its fields, and snapshots
 * them back into a Bundle when it is constructed. notify first broadcasts a subset of the fields
 * to receivers in the same app package. It then calls shouldShowNotification to decide whether to
 * post a system notification. The layout value chooses between the plain notification, built with
 * a channel above API 25 and without one below, and one of four layouts drawn by
 * PushNotificationHelper. setNotificationsEnabledInGame must be called before notify to affect
 * that decision, because shouldShowNotification reads the flag at call time.
 */
package com.garbelix.sdk.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbelix.sdk.push.helper.PushNotificationHelper;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LogUtils;
import com.garbelix.util.Utils;
import com.garbelix.util.backgroundcheck.SDKBackgroundUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import org.json.JSONObject;

public class GPCPushMessage {

    /**
     * Shared channel id and name used by every channel-based post; as public non-final statics,
     * changing them affects every later post in the process.
     */
    public static String CHANNEL_ID = "1";
    public static String CHANNEL_NAME = "Channel1";

    /**
     * Resource for the large icon; zero or negative makes both notification builders fall back to
     * the app icon bitmap.
     */
    public int iconResId;
    public String crmInfo;
    public String msg;
    public String messageId;
    public String display;
    public String source;
    public String layout;

    public String title;
    public String content;

    /**
     * Snapshot made by toBundle at the end of the full constructor; the six-argument constructor
     * leaves it null.
     */
    public Bundle originBundle;

    public String imageUrl;

    public String buttonName;
    public String buttonExtra;

    public String extra;
    public static final String TAG = "GPCPushMessage";

    /**
     * Read by shouldShowNotification: when true, the running and foreground checks are skipped
     * entirely.
     */
    public boolean notificationsEnabledInGame= false;

    /**
     * Returns null when msg or m_qid is missing or JSON null, or when any parsing call throws.
     * m_crm, m_display and m_source become empty strings when absent.
     */
    public static GPCPushMessage create(org.json.JSONObject extras, int iconResId) {
        Bundle bundle = new Bundle();
        try {
            if (extras.isNull("msg")) {
                LogUtils.e(TAG, "The data is illegal. msg not found.");
                return null;
            }
            if (extras.isNull("m_qid")) {
                LogUtils.e(TAG, "The data is illegal. m_qid not found.");
                return null;
            }

            String msg = extras.getString("msg");
            String qid = extras.getString("m_qid");
            String crm_info = "";
            if (!extras.isNull("m_crm")) {
                crm_info = extras.getString("m_crm");
            }

            String display = "";
            if (!extras.isNull("m_display")) {
                display = extras.getString("m_display");
            }

            String source = "";
            if (!extras.isNull("m_source")) {
                source = extras.getString("m_source");
            }
            LogUtils.d(TAG, "msg:" + msg + ",crm:" + crm_info + ",qid:" + qid + ",display:" + display + ",source:" + source);

            // optString yields an empty string for a missing key, so these fields are not null for
            // missing keys on this path, unlike the Bundle overload.
            String extra = extras.optString("extra");

            String layout = extras.optString("ex_layout");

            String title = extras.optString("ex_title");

            String content = extras.optString("ex_content");

            String imageUrl = extras.optString("ex_image_url");

            String buttonName = extras.optString("ex_button_name");

            String buttonExtra = extras.optString("ex_button_extra");


            LogUtils.d(TAG, "extra:" + extra
                    + ",layout:" + layout
                    + ",title:" + title
                    + ",content:" + content
                    + ",imageUrl:" + imageUrl
                    + ",buttonName:" + buttonName
                    + ",buttonExtra:" + buttonExtra);

            return new GPCPushMessage(iconResId, msg, crm_info, qid, display, source, layout, title, content, imageUrl, buttonName, buttonExtra, extra);
        } catch (Exception ex) {
            LogUtils.e(TAG, "", ex);
            return null;
        }
    }

    /**
     * Reads the same keys without validation, so a missing msg or m_qid leaves that field null
     * instead of rejecting the message. The only null return is for a null Bundle.
     */
    public static GPCPushMessage create(Bundle extras, int iconResId) {
        if(extras != null){
            String msg = extras.getString("msg");
            String crm_info = extras.getString("m_crm");
            String qid = extras.getString("m_qid");
            String display = extras.getString("m_display");
            String source = extras.getString("m_source");
            LogUtils.d(TAG, "msg:" + msg + ",crm:" + crm_info + ",qid:" + qid + ",display:" + display + ",source:" + source);

            String extra = extras.getString("extra");

            String layout = extras.getString("ex_layout");

            String title = extras.getString("ex_title");

            String content = extras.getString("ex_content");

            String imageUrl = extras.getString("ex_image_url");

            String buttonName = extras.getString("ex_button_name");

            String buttonExtra = extras.getString("ex_button_extra");

            LogUtils.d(TAG, "extra:" + extra
                    + ",layout:" + layout
                    + ",title:" + title
                    + ",content:" + content
                    + ",imageUrl:" + imageUrl
                    + ",buttonName:" + buttonName
                    + ",buttonExtra:" + buttonExtra);

            return new GPCPushMessage(iconResId, msg, crm_info, qid, display, source, layout, title, content, imageUrl, buttonName, buttonExtra, extra);
        }

        return  null;
    }

    /**
     * Fixes layout to "0" so notifyIfNeeded takes the default path; title, content, image and
     * button fields stay null and originBundle is not built.
     */
    public GPCPushMessage(int iconResId, String msg, String crmInfo, String messageId, String display, String source) {
        this.msg = msg;
        this.crmInfo = crmInfo;
        this.messageId = messageId;
        this.display = display;
        this.iconResId = iconResId;
        this.source = source;
        layout = "0";
    }

    public GPCPushMessage(int iconResId, String msg, String crmInfo, String messageId, String display, String source, String layout, String title, String content, String imageUrl, String buttonName, String buttonExtra, String extra) {
        this.iconResId = iconResId;
        this.msg = msg;
        this.crmInfo = crmInfo;
        this.messageId = messageId;
        this.display = display;
        this.source = source;
        this.layout = layout;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.buttonName = buttonName;
        this.buttonExtra = buttonExtra;

        this.extra = extra;
        // Must stay last so the snapshot includes every field assigned above.
        this.originBundle = toBundle();
    }

    /**
     * Writes the key names both create overloads read, so create(toBundle(), id) rebuilds the same
     * field values; m_state is not included.
     */
    public final Bundle toBundle(){
        Bundle bundle = new Bundle();
        bundle.putString("msg", this.msg);
        bundle.putString("m_qid", this.messageId);
        bundle.putString("m_display", this.display);
        bundle.putString("m_crm", this.crmInfo);
        bundle.putString("m_source", this.source);

        bundle.putString("extra", this.extra);
        bundle.putString("ex_layout", this.layout);
        bundle.putString("ex_title", this.title);
        bundle.putString("ex_content", this.content);
        bundle.putString("ex_image_url", this.imageUrl);
        bundle.putString("ex_button_name", this.buttonName);
        bundle.putString("ex_button_extra", this.buttonExtra);

        return bundle;
    }


    public void setNotificationsEnabledInGame(boolean notificationsEnabledInGame) {
        this.notificationsEnabledInGame = notificationsEnabledInGame;
    }

    public boolean isNotificationsEnabledInGame(){
        return this.notificationsEnabledInGame;
    }

    /**
     * Setting the package limits delivery to receivers inside this app, and the action text must
     * match their filters exactly.
     */
    public void sendToMessageCenter(Context context){
        Intent intent = new Intent();
        intent.setAction("action.GPCNotification_message_rceiver");
        intent.setPackage(context.getPackageName());
        intent.putExtras(buildBroadcastExtras(context));
        context.sendBroadcast(intent);
    }

    /**
     * Returns the construction-time snapshot; the argument is not read.
     */
    public Bundle getOriginBundle(Bundle bundle){
        return this.originBundle;
    }

    /**
     * A non-empty crmInfo, an empty msg or disableNoti each suppress the notification before any
     * app-state check. Example with crmInfo "", msg "hi", disableNoti false and the flag off: app
     * running in foreground gives false, running in background gives true, not running gives true.
     */
    public boolean shouldShowNotification(Context context, boolean disableNoti) {
        if (!TextUtils.isEmpty(this.crmInfo) || TextUtils.isEmpty(this.msg) || disableNoti) {
            LogUtils.w(TAG, "!TextUtils.isEmpty(crmInfo) || TextUtils.isEmpty(msg) || isCustom");
            return false;
        }
        LogUtils.i(TAG, "notificationsEnabledInGame: " + this.notificationsEnabledInGame);
        if (this.notificationsEnabledInGame) {
            // In notificationsEnabledInGame mode the notification is shown whether or not the app is running.
            return true;
        } else {
            try {
                boolean appRun = DeviceUtil.isAPPRun(context);
                LogUtils.d(TAG, "isAPPRun: " + appRun);

                // APP is running, but background
                if (appRun) {
                    // Only a running app is checked for foreground, and a foreground app
                    // suppresses the system notification.
                    return !SDKBackgroundUtil.isAppInForeground(context);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
                // Any exception from the state checks suppresses the notification rather than risk
                // showing it.
                return false;
            }
            // Reached only when the app is reported as not running.
            return true;
        }
    }

    /**
     * The broadcast is sent before and regardless of the show decision, so the message center
     * receives messages even when no notification appears.
     */
    public void notify(Context context, boolean disableNoti, int iconNotify, String title){
        sendToMessageCenter(context);

        notifyIfNeeded(context, disableNoti, iconNotify, title);
    }


    public void notifyIfNeeded(Context context, boolean disableNoti, int iconNotify, String title){
        if(shouldShowNotification(context, disableNoti)){
            // Empty or "0" uses the default notification; any other value goes to
            // showLayoutNotification, which falls back to the default itself for values outside
            // "1" to "4".
            if (TextUtils.isEmpty(layout) || "0".equals(layout)) {
                showDefaultNotification(context, iconNotify, title);
            } else {
                showLayoutNotification(context, iconNotify, title);
            }
        }
    }

    public final void showLayoutNotification(Context context, int iconNotify, String title) {
        // Click extras record the message id and the app state at posting time, not at click time.
        Bundle bundle = new Bundle();
        bundle.putString("messageId", this.messageId);
        bundle.putString("messageState", GPCMessageMarker.getAPPState(context));

        PushNotificationHelper.NotificationData params = new PushNotificationHelper.NotificationData();
        // A non-empty message title wins over the caller's title; for example, a message title of
        // "" with caller title "Game" yields "Game".
        params.title = !TextUtils.isEmpty(this.title) ? this.title : title;
        params.content = this.content;
        params.extra = this.extra;
        params.imageUrl = this.imageUrl;
        params.buttonName = this.buttonName;
        params.buttonExtra = this.buttonExtra;
        params.iconId = iconNotify;
        params.smallIconId = iconNotify;
        params.clickExtras = bundle;
        params.originBundle = this.originBundle;

        LogUtils.i(TAG, "layout : " + this.layout);

        if ("1".equals(this.layout)) {
            PushNotificationHelper.showLayout1Notification(context, params);
        } else if ("2".equals(this.layout)) {
            PushNotificationHelper.showLayout2Notification(context, params);
        } else if ("3".equals(this.layout)) {
            PushNotificationHelper.showLayout3Notification(context, params);
        } else if ("4".equals(this.layout)) {
            PushNotificationHelper.showLayout4Notification(context, params);
        } else {
            showDefaultNotification(context, iconNotify, title);
        }
    }

    /**
     * Returns 0 to 49999 from a fresh Random. It is used for both request codes and notification
     * ids, so a repeated value makes a later post replace the earlier one with that id.
     */
    public int randomInt() {
        Random rand = new Random();
        int i = rand.nextInt(50000);
        LogUtils.i(TAG, "randomIntValue:" + i);
        return i;
    }

    @SuppressLint("WrongConstant")
    public void showDefaultNotification(Context context, int iconNotify, String title) {
        Class launchActivity = getLaunchActivity(context);
        // Without a resolvable launch activity nothing is posted, though the broadcast from notify
        // has already gone out.
        if (launchActivity == null) {
            return;
        }
        LogUtils.d(TAG, "launchActivity:" + launchActivity.getName());

        Intent openIntent = new Intent(context, launchActivity);
        Bundle bundle = new Bundle();
        bundle.putString("messageId", this.messageId);
        bundle.putString("messageState", GPCMessageMarker.getAPPState(context));
        openIntent.putExtras(bundle);
        // CLEAR_TOP with SINGLE_TOP reuses an existing top instance of the launch activity, which
        // then receives these extras through onNewIntent instead of a new instance being created.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A distinct request code keeps this PendingIntent separate; with FLAG_UPDATE_CURRENT, an
        // equal code would overwrite the extras of an earlier pending notification.
        int requestCode = randomInt();
        int apiLevel = Build.VERSION.SDK_INT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Above 25 means API 26 and later, where a notification must be posted to a channel.
        if (apiLevel > 25) {
            buildChannelNotification(context, iconNotify, title, pendingIntent);
            return;
        }

        // API 25 and below: auto-cancel and default lights are set on the built object, and the
        // notification id is a second random value, separate from the request code.
        Notification notification = buildNotification(context, iconNotify, title, pendingIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(randomInt(), notification);
    }

    public void buildChannelNotification(Context context, int iconNotify, String title, PendingIntent pendingIntent){
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreating a channel with an existing id keeps the importance and light settings the
        // user's device already holds, so later edits to these values do not reach installs where
        // the channel exists.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setShowBadge(true);
        nm.createNotificationChannel(notificationChannel);

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        // A non-positive iconResId falls back to the application icon; otherwise the resource is
        // decoded as the large icon.
        Bitmap largeIcon = iconResId <= 0? Utils.getApplicationIconBitmap(context):BitmapFactory.decodeResource(context.getResources(), iconResId);
        builder.setSmallIcon(iconNotify)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(msg);
        // A fresh random id per post lets messages stack instead of replacing each other, except
        // on a repeated value.
        nm.notify(randomInt(), builder.build());
    }

    /**
     * Resolves the launcher activity from the package manager and loads its class by name; a
     * failure of Class.forName is logged and yields null, which stops showDefaultNotification.
     */
    public Class<?> getLaunchActivity(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        Class<?> cls = null;
        String mainAct = launchIntent.getComponent().getClassName();
        try {
            cls = Class.forName(mainAct);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return cls;
    }

    @SuppressLint("NewApi")
    public Notification buildNotification(Context context, int iconNotify, String title, PendingIntent pendingIntent) {
        Notification result;
        Bitmap largeIcon = iconResId <= 0? Utils.getApplicationIconBitmap(context):BitmapFactory.decodeResource(context.getResources(), iconResId);
        Notification.Builder builder = new Notification.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(iconNotify)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent);
        result = builder.build();

        return result;
    }

    @SuppressWarnings("deprecation")
    public Notification createLegacyNotification(Context context, int iconNotify, String title, PendingIntent pendingIntent) {
        Notification result = new Notification();
        result.icon = iconNotify;
        try {
            Method method = result.getClass()
                    .getMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class,
                            CharSequence.class, PendingIntent.class });
            method.invoke(result, new Object[] { context, title, msg, pendingIntent });
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            LogUtils.w(TAG, "Method not found", e);
        }

        return result;
    }

    /**
     * Broadcast payload omits source and the ex_ fields and adds m_state, taken from
     * GPCMessageMarker when it is sent.
     */
    public Bundle buildBroadcastExtras(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", this.msg);
        bundle.putString("m_qid", this.messageId);
        bundle.putString("m_display", this.display);
        bundle.putString("m_crm", this.crmInfo);
        bundle.putString("m_state", GPCMessageMarker.getAPPState(context));

        return bundle;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getButtonName() {
        return this.buttonName;
    }

    public String getButtonExtra() {
        return this.buttonExtra;
    }

    public String getLayout() {
        return this.layout;
    }

    public String getTitle() {
        return this.title;
    }

    public String getContent() {
        return this.content;
    }

    public String getDisplay() {
        return this.display;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getCrmInfo() {
        return this.crmInfo;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getSource() {
        return source;
    }

    /**
     * An empty or "0" source counts as targeted, and any other value returns false; for example,
     * "2" is ignored.
     */
    public boolean isTargetSource(){
        if(TextUtils.isEmpty(source)){
            LogUtils.d(TAG, "source is null.");
            return true;
        }
        if("0".equals(source)){
            LogUtils.d(TAG, "source is " + source);
            return true;
        }
        LogUtils.d(TAG, "source is " + source + ", ignore.");
        return false;
    }
}
