/*
 * Turns a received push Intent into a GPCPushMessage and decides how to show it. A subclass can
 * override generateNotification to show the message itself and return true, and the message then
 * only goes to the message center. Otherwise the message's notify runs with the configured
 * custom-handle flag and the subclass icon and title.
 */
package com.syvitia.sdk.push_fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garbelix.sdk.push.GPCMessageMarker;
import com.garbelix.sdk.push.GPCNotificationMessageCenter;
import com.garbelix.sdk.push.GPCPushMessage;

public abstract class IGGPushMessageHandler {
    private static final String TAG = "IGGPushMessageHandler";

    private Context context;

    public IGGPushMessageHandler(Context context) {
        super();
        this.context = context;
    }

    public void handle(Intent intent) {
        Log.e(TAG, "IGGPushMessageHandler:onMessage");
        GPCPushMessage message = GPCPushMessage.create(intent.getExtras(), 0);
        // A null message from create is dropped without any broadcast.
        if (message == null) {
            return ;
        }
        if(generateNotification(this.context, message.getMsg(), message.getMessageId(), GPCMessageMarker.getAPPState(this.context), message.getLaunchActivity(context))){
            message.sendToMessageCenter(context);
        }else{
            boolean isCustomHandle =  GPCNotificationMessageCenter.sharedInstance().getConfig().isCustomHandle(context);
            message.notify(this.context, isCustomHandle , this.notificationIcon(), this.notificationTitle());
        }
    }

    /**
     * The default returns false, so the built-in notify path is used.
     */
    protected boolean generateNotification(Context context,String msg,String qid, String state, Class<?> launchClass){
        return false;
    }

    protected abstract int notificationIcon();
    protected abstract String notificationTitle();
}
