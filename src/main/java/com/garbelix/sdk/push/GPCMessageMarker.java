/*
 * Records read states for push messages. markMessageRead sends the state through the device
 * service once ModulesManager is initialized, and otherwise saves it as a persisted LegacyTask
 * carrying the id and state as JSON. getAPPState maps the app's condition to a state string: "2"
 * when it is not running or in the background, "5" in the foreground. onMessageUpdateState handles
 * an opened-notification intent by cancelling that notification, marking messages received in
 * state "2" as "3", and clearing the intent's message extras.
 */
package com.garbelix.sdk.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.push.service.MessageMarkingListener;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.legacytask.LegacyTask;
import com.garbelix.sdk.utils.modules.legacytask.LegacyTaskPersistence;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LogUtils;
import com.garbelix.util.backgroundcheck.SDKBackgroundUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCMessageMarker {
    public static final String TAG = "GPCMessageMarker";

    /**
     * mark message as read
     *
     * @param context : context
     * @param msgId : msg id
     * @param state ：message state
     */
    public static void markMessageRead(Context context, String msgId, String state) {
        LogUtils.d(TAG, "onMessageRead:" + msgId + ", " + state);
        if (TextUtils.isEmpty(msgId)) {
            LogUtils.e(TAG, "Invalid Content, messageId is null!");
            return;
        }
        // The state string is passed through unchanged as the marking type.
        String type = state;
        if (ModulesManager.isInited()) {
            LogUtils.d(TAG, "ModulesManager.isInited() : true");
            MiscFactory.getDeviceService().markMessage(msgId, type, new MessageMarkingListener() {
                @Override
                public void onMessageMarkingFinished(GPCException error) {
                    // A result is only logged; a failed marking is not retried or saved as a task.
                    if (error.isNone()) {
                        LogUtils.i(TAG, "onMessageRead success");
                    } else {
                        LogUtils.i(TAG, "onMessageRead failed");
                    }
                }
            });
        } else {
            LogUtils.d(TAG, "ModulesManager.isInited() : false");
            // Before modules are initialized, the read is stored as a task with a random UUID
            // instead of being sent.
            LegacyTask task = new LegacyTask();
            task.setTaskId(UUID.randomUUID().toString());
            task.setType(1);
            task.setName("MessageRead");
            try {
                JSONObject data = new JSONObject();
                data.put("message_read_id", msgId);
                data.put("message_read_type", type);
                // The JSON holds message_read_id and message_read_type; if building it fails, the
                // task is still saved without data.
                task.setData(data.toString());
            } catch (JSONException e) {
                LogUtils.e(TAG, "", e);
            }
            LogUtils.d(TAG, "save:" + task.toString());
            new LegacyTaskPersistence(context).save(task);
        }
    }

    public static String getAPPState(Context context) {
        // The default "5" is replaced in every branch, so the result is always "2" or "5".
        String state = "5";
        if (!DeviceUtil.isAPPRun(context)) {
            LogUtils.i(TAG, "Received message when app is offline");
            // An app that is not running is reported as "2", the same state as the background.
            state = "2";
        } else {
            if (SDKBackgroundUtil.isAppInForeground(context)) {
                LogUtils.i(TAG, "Received message when app in foreground");
                state = "5";
            } else {
                LogUtils.i(TAG, "Received message when app in background");
                state = "2";
            }
        }
        return state;
    }

    public static void onMessage(Context context, String messageId, String messageState) {
        LogUtils.i(TAG, "Received messageId: " + messageId);
        LogUtils.i(TAG, "State of queue to be updated to: " + messageState);
        // Only delegates; the state is not translated here.
        markMessageRead(context, messageId, messageState);
    }

    public static void onMessageUpdateState(Context context, Intent intent) {
        LogUtils.i(TAG, "onMessageUpdateState");
        if (intent == null) {
            LogUtils.i(TAG, "intent is null.");
            return;
        }
        Bundle extra = intent.getExtras();
        if (extra == null) {
            LogUtils.i(TAG, "intent.getExtras() is null.");
            return;
        }

        String messageId = intent.getExtras().getString("messageId");
        String messageState = intent.getExtras().getString("messageState");
        // 通过notification_id区分Notification
        int notificationId = intent.getExtras().getInt("notification_id");
        LogUtils.i(TAG, "messageId " + messageId + " —— " + messageState + " —— " + notificationId);
        // 取消掉通知
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Cancellation failures are caught and logged, so read marking still proceeds.
            manager.cancel(notificationId);
        } catch (Exception except) {
            LogUtils.e(TAG, "onMessageUpdateState", except);
        }
        LogUtils.i(TAG, "onMessageUpdateState:" + messageId + "," + messageState);
        // Only state "2" is upgraded: messageId "m1" with state "2" calls markMessageRead with
        // "m1" and "3", while state "5" or an empty id marks nothing.
        if (messageId != null && !messageId.equals("") && messageState != null && messageState.equals("2")) {
            GPCMessageMarker.markMessageRead(context, messageId, "3");
        }
        // After clearing, a second pass over the same intent finds an empty messageId and marks
        // nothing again.
        clearMessageExtras(intent);
    }

    public static void clearMessageExtras(Intent i) {
        // The intent is changed in place: the id becomes empty and the state "0".
        i.putExtra("messageId", "");
        i.putExtra("messageState", "0");
    }
}
