/*
 * Amazon Device Messaging handler that integrators subclass to receive pushes. onMessage builds a
 * GPCPushMessage from the intent extras, lets the subclass take over through generateNotification,
 * and otherwise posts the default notification using the icon and title the subclass must supply.
 * Registration callbacks forward new or removed ADM ids to the device service.
 */
package com.garbelix.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.util.LogUtils;

/**
 * 用于接收amazon推送的IntentService，接入方直接继承此类即可接收推送
 */
public abstract class GPCADMIntentService extends ADMMessageHandlerBase {
    public static final String TAG = "ADMIntentService";

    public GPCADMIntentService(String className) {
        super(className);
    }

    public GPCADMIntentService() {
        super("ADMMessageHandleService");
    }

    /**
     * 提供通知栏icon，接入方必须提供
     */
    public abstract int notificationIcon(Context context);

    /**
     * 提供通知栏应用名称，接入方必须提供
     */
    public abstract String notificationTitle(Context context);

    /**
     * 默认返回false，接入方可自定义通知栏的打开行为
     *
     * @param context: context
     * @param title: title
     * @param description: description
     * @param messageState : messageState
     * @param targetCls: targetCls
     * @return true to skip the default notification
     */
    public boolean generateNotification(Context context, String title, String description,
                                        String messageState, Class<?> targetCls) {
        // The default false makes onMessage post the SDK notification; returning true skips it and
        // only forwards the message to the message center.
        return false;
    }

    // 是否由接入方自定义处理消息
    public boolean isCustomHandleEnabled() {
        return GPCNotificationMessageCenter.sharedInstance().getConfig().isCustomHandle(getApplicationContext());
    }

    @Override
    public void onMessage(Intent message) {
        LogUtils.d(TAG, "ADMIntentService:onMessage");
        Context context = getApplicationContext();
        // When create returns null the message is dropped here without any notification.
        GPCPushMessage pushMessage = GPCPushMessage.create(message.getExtras(), 0);
        if (pushMessage == null) {
            return;
        }
        // The message text goes into the title argument and the message id into the description
        // argument; the app state and launch activity are computed before the subclass sees them.
        if (!generateNotification(context, pushMessage.getMsg(), pushMessage.getMessageId(),
                GPCMessageMarker.getAPPState(context), pushMessage.getLaunchActivity(context))) {
            pushMessage.notify(context, isCustomHandleEnabled(), notificationIcon(context), notificationTitle(context));
        } else {
            pushMessage.sendToMessageCenter(context);
        }
    }

    @Override
    public void onRegistered(String newRegistrationId) {
        LogUtils.d(TAG, "ADMIntentService:onRegistered:" + newRegistrationId);
        // The new ADM id is passed to refreshPushToken under the ADM push type string.
        MiscFactory.getMobileDeviceService(getApplicationContext())
                .refreshPushToken(GPCPushType.ADM.toString(), newRegistrationId);
    }

    @Override
    public void onUnregistered(String deregisteredRegistrationId) {
        LogUtils.d(TAG, "ADMIntentService:onUnregistered:" + deregisteredRegistrationId);
        // The device service receives the exact id ADM reports as deregistered.
        MiscFactory.getMobileDeviceService(getApplicationContext()).unregisterPushDevice(deregisteredRegistrationId);
    }

    @Override
    public void onRegistrationError(String error) {
        // Errors are only logged; this handler starts no retry.
        LogUtils.e(TAG, "ADMIntentService:onRegistrationError:" + error);
    }
}
