/*
 * Drives push-device registration for the app. It hands tokens to the device service, broadcasts
 * each outcome as an integer state inside the app's own package, and stores or clears the cached
 * push profile. refreshPushToken is the entry point for a new token: when a user is signed in, it
 * posts an FCM or ADM token-refresh notification and then re-registers. Registration sends the
 * cached id as the old id only when it differs from the new token. Success stores the new token,
 * so the next refresh compares against it.
 */
package com.garbelix.sdk.misc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.push.GPCPushNotificationProfile;
import com.garbelix.sdk.push.bean.PushType;
import com.garbelix.sdk.push.service.DeviceRegistrationListener;
import com.garbelix.sdk.push.service.DeviceService;
import com.garbelix.sdk.push.service.DeviceUnregistrationListener;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LogUtils;

public class PushDeviceManager {

    public static final String LOG_TAG = "MobileDeviceService";

    /**
     * Action and extra key of the broadcast sent by notifyState; receivers read the int state from
     * STATE_EXTRA_NAME.
     */
    public static final String STATE_ACTION_NAME = "com.garbelix.sdk.push.PUSH_SERVICE_STATE_ACTION";
    public static final String STATE_EXTRA_NAME = "com.garbelix.sdk.push.PUSH_SERVICE_STATE";

    /**
     * Named codes exist only for unregistration; registration broadcasts the literals 1 for
     * success and -1 for failure.
     */
    public static class PushStateCodes {
        public static final int STATE_UNREGISTERED = 2;

        public static final int STATE_UNREGISTER_FAILED = -2;
    }

    public Context context;

    public DeviceService deviceService;

    public GPCPushNotificationProfile pushProfile;

    public PushDeviceManager(Context context) {
        this.context = context;

        deviceService = MiscFactory.getDeviceService();

        pushProfile = new GPCPushNotificationProfile(context);
    }

    /**
     * The request itself uses the module context and the configured game id. The gameId argument
     * is used only when storing the profile after success.
     */
    public void registerPushDevice(final String pushType, final String token, final String idfa, final String userId, final String gameId) {
        LogUtils.i(LOG_TAG, "register:" + token + "," + idfa + "," + userId + "," + gameId);

        deviceService.registerDevice(ModulesManager.getContext(),
                GPCConfigurationManager.sharedInstance().configuration().getGameId(),
                pushType,
                token,
                filterRegId(token,pushProfile.currentRegId()),
                userId,
                idfa,
                new DeviceRegistrationListener() {
                    @Override
                    public void onDeviceRegistrationFinished(GPCException exception) {
                        if (exception.isNone()) {
                            // registered
                            notifyState(1);

                            // The token is stored as the reg id; pushProfile.currentRegId()
                            // supplies the cached id that the next registration passes through
                            // filterRegId.
                            storePushInfos(userId, token, gameId, DeviceUtil.getAppVersionCode(context));
                        }
                        else {
                            // register failed
                            notifyState(-1);
                        }
                    }
                });
    }

    public void refreshPushToken(String eventType,String token) {
        // Does nothing unless there is a session with a non-empty user id, since registration
        // sends that id.
        if (GPCSessionManager.sharedInstance().currentSession() != null && !TextUtils.isEmpty(GPCSessionManager.sharedInstance().currentSession().getUserId())) {
            LogUtils.d(LOG_TAG, "ADID:" + GPCIdsManager.sharedInstance().getADID());
            // Without a notification center the method returns before re-registering, not only
            // before posting the notification.
            if(ModulesManager.notificationCenter() == null){
                LogUtils.e(LOG_TAG,"notificationCenter is null!!!");
                return;
            }

            String refreshEventMane = "";
            // eventType is compared with the PushType names. Any other value posts no notification
            // but still re-registers, with eventType sent as the device type.
            if(PushType.FCM.toString().equals(eventType)){
                refreshEventMane = "fcm_token_refresh";
            }else if(PushType.ADM.toString().equals(eventType)){
                refreshEventMane = "adm_token_refresh";
            }

            if(!TextUtils.isEmpty(refreshEventMane)){
                GPCNotification notification = new GPCNotification(refreshEventMane, token);
                ModulesManager.notificationCenter().postNotification(notification);
            }

            registerPushDevice(eventType, token, GPCIdsManager.sharedInstance().getADID(), GPCSessionManager.sharedInstance().currentSession().getUserId(), GPCConfigurationManager.sharedInstance().configuration().getGameId());
        }
    }


    /**
     * setPackage limits the broadcast to this app's own package. Without a context, the state is
     * only logged.
     */
    public void notifyState(int stateCode) {
        LogUtils.i(LOG_TAG, "notifyState:" + stateCode);
        if (context == null) {
            LogUtils.w(LOG_TAG, "notifyState:context == null");
            return;
        }
        Intent intent = new Intent(STATE_ACTION_NAME);
        intent.putExtra(STATE_EXTRA_NAME, stateCode);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * 缓存信息
     *
     * @param userId   用户Id
     * @param regId    推送服务器返回的REG_ID：推送Id
     * @param gameId   GameId
     * @param appVersion   App版本号
     */
    public void storePushInfos(String userId, String regId, String gameId, int appVersion) {

        // Without a profile, nothing is stored and only a warning is logged.
        if (pushProfile == null) {
            LogUtils.w(LOG_TAG, "storePushNotificationInfos:pushNotificationProfile == null");
            return;
        }

        pushProfile.storePushNotificationInfos(userId, regId, gameId, appVersion);

    }

    /**
     * Returns the id to send as the old registration id. Examples: new "abc" and cached "abc" give
     * ""; new "abc" and cached "xyz" give "xyz"; a null cached id gives "". Two nulls count as
     * equal and also give "".
     */
    public String filterRegId(String newRegId, String cachedRegId) {
        if (TextUtils.equals(newRegId, cachedRegId)) {
            cachedRegId = "";
        }

        if (cachedRegId == null) {
            cachedRegId = "";
        }

        return cachedRegId;
    }

    /**
     * On success, STATE_UNREGISTERED is broadcast and the stored profile is overwritten with empty
     * strings and version 0, so no cached id remains. On failure, STATE_UNREGISTER_FAILED is
     * broadcast and the profile is kept.
     */
    public void unregisterPushDevice(String token) {
        deviceService.unregisterDevice(token, new DeviceUnregistrationListener() {
            @Override
            public void onDeviceUnregistrationFinished(GPCException exception) {
                if (exception.isNone()) {
                    notifyState(PushStateCodes.STATE_UNREGISTERED);

                    storePushInfos("", "", "", 0);
                }
                else {
                    notifyState(PushStateCodes.STATE_UNREGISTER_FAILED);
                }
            }
        });
    }

}
