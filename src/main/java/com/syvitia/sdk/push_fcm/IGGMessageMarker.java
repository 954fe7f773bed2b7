/*
 * Static helpers that read the message id and state extras from an Intent, forward read states to
 * IGGGCMPushNotification, and choose the app state string attached to messages.
 */
package com.syvitia.sdk.push_fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.util.DeviceUtil;

public class IGGMessageMarker {
    private static final String TAG = "IGGMessageMarker";
    public static void onMessage(Intent intent) {
        // Precondition: the intent must carry extras, because getExtras is dereferenced directly.
        String messageId = intent.getExtras().getString("messageId");
        String messageState = intent.getExtras().getString("messageState");
        Log.i(TAG, "Received messageId: " + messageId);
        Log.i(TAG, "State of queue to be updated to: " + messageState);
        onMessageRead(messageId, messageState);
    }

    public static void onMessageUpdateState(Intent intent) {
        if (intent == null)
            return;

        if (intent.getExtras() == null)
            return;

        String messageId = intent.getExtras().getString("messageId");
        String messageState = intent.getExtras().getString("messageState");
        // Only a non-empty id with state "2" is reported, and it is reported with state "4".
        if (messageId != null && !messageId.equals("") && messageState != null && messageState.equals("2"))
            onMessageRead(messageId, "4");

        // The extras are overwritten with an empty id and state "0" even when nothing was
        // reported, so handling the same intent again reports nothing.
        erasureMessageInfo(intent);
    }

    public static void onMessageRead(String messageId, String messageReadState) {
        IGGGCMPushNotification.onMessageRead(messageId, messageReadState);
    }

    private static void erasureMessageInfo(Intent intent){
        intent.putExtra("messageId", "");
        intent.putExtra("messageState", "0");
    }

    /**
     * Returns "5" only when the app is running and IGGGCMPushNotification reports "5". Otherwise
     * it returns "2", whether the app is not running or IGGGCMPushNotification gives any other
     * value.
     */
    public static String getAPPState(Context context){
        String state="";
        if(!DeviceUtil.isAPPRun(context)){
            Log.i(TAG, "Received message when app is offline");
            state = "2";
        }else if("5".equals(IGGGCMPushNotification.getAPPState(context))){
            Log.i(TAG, "Received message when app in foreground");
            state = "5";
        }else{
            Log.i(TAG, "Received message when app in background");
            state = "2";
        }

        return state;
    }
}
