/*
 * Holds one push message's text, crm info, id and display value, and delivers it. notify always
 * broadcasts the message bundle for a message center. It then posts a system notification only
 * when msg is non-empty, crm info is empty and the app does not handle the message itself. The
 * notification opens the app's launch activity with the message id and app state as extras, and
 * the builder used depends on the API level. Messages are built from a Bundle using the keys the
 * FCM service writes, or from a JSON object.
 */
package com.syvitia.sdk.push_fcm;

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
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import org.json.JSONObject;

public class IGGPushMessage {

    private static final String TAG = "IGGPushMessage";
    public IGGPushMessage(String msg, String crmInfo, String messageId, String display) {
        super();
        this.msg = msg;
        this.crmInfo = crmInfo;
        this.messageId = messageId;
        this.display = display;
    }

    /**
     * The broadcast comes first, so the message center receives the message even when no
     * notification is shown.
     */
    public void notify(Context context,boolean isCustomHandle,int iconResourceId,String title){
        sendToMessageCenter(context);
        showNotificationIfNeed(context,isCustomHandle,iconResourceId,title);
    }

    public void sendToMessageCenter(Context context){
        Intent intent = new Intent();
        // Receivers must register for this exact action string to receive the bundle from
        // getBundle.
        intent.setAction("action.IGGNotification_message_rceiver");
        intent.putExtras(getBundle(context));
        context.sendBroadcast(intent);
    }

    private void showNotificationIfNeed(Context context,boolean isCustomHandle,int iconResourceId,String title){
        if(isShowNotification(isCustomHandle)) showNotification(context,iconResourceId,title);
    }

    /**
     * For example, msg "hi", an empty crmInfo and isCustomHandle false give true; any crm text or
     * a custom handler gives false.
     */
    private boolean isShowNotification(boolean isCustomHandle){
        boolean flag = false;
        if(TextUtils.isEmpty(this.crmInfo) && !TextUtils.isEmpty(this.msg) && !isCustomHandle)
            flag = true;
        else
            Log.w(TAG, "!TextUtils.isEmpty(crmInfo) || TextUtils.isEmpty(msg) || isCustom");
        return flag;
    }

    /**
     * Returns a value from 0 to 49999 from a new Random. It is used for both PendingIntent request
     * codes and notification ids, so two messages can draw the same id, and the later notification
     * then replaces the earlier one.
     */
    private int randomIntValue(){
        Random random = new Random();
        int value = random.nextInt(50000);
        Log.i(TAG, "randomIntValue:" + value);
        return  value;
    }

    private void showNotification(Context context,int iconResourceId , String title){
        // No notification is posted if the launch activity class cannot be loaded.
        Class<?> launchClass = getLaunchActivity(context);
        if (launchClass != null) {

            Intent intent = new Intent(context, launchClass);
            Bundle bundle = new Bundle();
            bundle.putString("messageId", this.messageId);
            bundle.putString("messageState", IGGMessageMarker.getAPPState(context));
            intent.putExtras(bundle);
            // If the launch activity is already in the task, the activities above it are closed
            // and it receives this intent instead of a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A separate request code keeps each message's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite another message's extras unless the random
            // values collide.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, this.randomIntValue(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Reports the message id with the state just placed in the extras, before the
            // notification is shown.
            IGGMessageMarker.onMessage(intent);

            // N_MR1 is API 25, so this branch runs on API 26 and later, where a notification
            // channel is required.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                notifyCompactForApi25(context,iconResourceId,title,pendingIntent);
                return ;
            }

            Notification notification = null;
            // KITKAT is API 19, so the Builder path covers API 20 to 25 and the reflective path
            // covers API 19 and below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                notification = getNotificationCompactForApi19(context, iconResourceId, title, pendingIntent);
            }else {
                notification = getNotification(context, iconResourceId, title, pendingIntent);
            }
            // Auto-cancel and default lights are applied here only on the pre-26 paths; the
            // channel path sets auto-cancel on its builder.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(this.randomIntValue(), notification);
        }
    }

    /**
     * setLatestEventInfo is reached through reflection, which compiles even against SDKs that no
     * longer have it. If the lookup or call fails, the error is logged and a notification with
     * only the icon is returned.
     */
    @SuppressWarnings("deprecation")
    private Notification getNotification(Context context , int iconResourceId , String title , PendingIntent pendingIntent) {
        //1.0 Notification
        Notification notification = new Notification();
        notification.icon = iconResourceId;
        try {
            Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            deprecatedMethod.invoke(notification, context, title , this.msg, pendingIntent);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Method not found", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Method not found", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Method not found", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Method not found", e);
        }

        return notification;
    }

    private Notification getNotificationCompactForApi19(Context context , int iconResourceId , String title , PendingIntent pendingIntent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconResourceId);
        Notification.Builder builder = new Notification.Builder(context)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentText(this.msg)
                    .setSmallIcon(iconResourceId)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent);

        return builder.build();
    }

    private void notifyCompactForApi25(Context context , int iconResourceId , String title , PendingIntent pendingIntent) {
        NotificationManager notifyMgr=
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call; registering an existing channel id again does not
        // add a second channel.
        NotificationChannel channel1 = new NotificationChannel("1", "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
        channel1.enableLights(true);
        channel1.setLightColor(Color.GREEN);
        channel1.setShowBadge(true);
        notifyMgr.createNotificationChannel(channel1);

        Notification.Builder builder = new Notification.Builder(context, "1");
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconResourceId);
        // The badge number is fixed at 3 for every message.
        builder.setSmallIcon(iconResourceId)
                .setLargeIcon(largeIcon)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setContentText(this.msg)
            .setNumber(3);

        Notification notifyBuilder = builder.build();
        notifyMgr.notify(this.randomIntValue(), notifyBuilder);
    }

    /**
     * Uses the same keys the FCM service writes, plus m_state from getAPPState, so that
     * create(Bundle) can read them back.
     */
    private Bundle getBundle(Context context){
            Bundle bundle = new Bundle();
            bundle.putString("msg", this.msg);
            bundle.putString("m_qid", this.messageId);
            bundle.putString("m_display", this.display);
            bundle.putString("m_crm", this.crmInfo);
            bundle.putString("m_state", IGGMessageMarker.getAPPState(context));
            return  bundle;
    }

    /**
     * Throws if the package has no launch intent, since getLaunchIntentForPackage then returns
     * null; only a failed class load is caught and turned into null.
     */
    public Class<?> getLaunchActivity(Context context){
        String packageName = context.getApplicationContext().getPackageName();
        String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Class<?> launchClass = null;
        try {
            launchClass = Class.forName(className);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return launchClass;
    }

    private String msg;
    private String crmInfo;
    private String messageId;
    private String display;


    public String getMsg() {
        return msg;
    }

    public String getCrmInfo() {
        return crmInfo;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Missing keys become null fields; only a null bundle returns null.
     */
    public static IGGPushMessage create(Bundle bundle){
        IGGPushMessage message = null;
        if(bundle == null) return null;
        String msg = bundle.getString("msg");
        String crmInfo = bundle.getString("m_crm");
        String messageId = bundle.getString("m_qid");
        String display = bundle.getString("m_display");
        Log.d(TAG, "msg:" + msg + ",crm:" + crmInfo+",qid:" + messageId +",display:" + display);
        message = new IGGPushMessage(msg, crmInfo, messageId, display);
        return message;
    }

    /**
     * msg and m_qid are required: if either is missing, getString throws, the error is logged and
     * null is returned. A null m_crm gives an empty string, and display is always empty.
     */
    public static IGGPushMessage create(JSONObject json){
        IGGPushMessage message = null;

        try{
            String msg = json.getString("msg");
            String messageId = json.getString("m_qid");
            String crmInfo = "";
            if(!json.isNull("m_crm"))
                crmInfo = json.getString("m_crm");
            if(!json.isNull("m_display"))
                json.getString("m_display");
            Log.d(TAG, "msg:" + msg + ",crm:" + crmInfo+",qid:" + messageId +",display:");
            message = new IGGPushMessage(msg, crmInfo, messageId, "");

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return message;
    }

}
