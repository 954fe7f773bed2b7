package com.syvitia.bzbee.magiccarddeluxe;

import com.fantasyplus.android.newdeckheroes.R;
import com.garbelix.operations.OperationsSDK;
import com.google.firebase.messaging.RemoteMessage;
import com.syvitia.sdk.push_fcm.IGGFCMMessagingService;
import com.syvitia.sdk.push_fcm.IGGPushMessageHandler;

/**
 * The app's receiver of FCM pushes (declared in the manifest): a customer-service push goes to its
 * module, the others are shown by the SDK with the game's small icon and name.
 */
public class FCMMessagingService extends IGGFCMMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The operations SDK returns true when it took the push. Only otherwise does the default
        // handling show it.
        if (!OperationsSDK.sharedInstance().didReceiveRemoteNotifications(getApplication(), remoteMessage.getData(),
                R.drawable.ic_stat, getString(R.string.app_name))) {
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    protected IGGPushMessageHandler getIGGPushMessageHandler() {
        // This uses the same icon and title as those given to the operations SDK, so both kinds of
        // push look alike.
        return new IGGPushMessageHandler(getApplicationContext()) {
            @Override
            protected int notificationIcon() {
                return R.drawable.ic_stat;
            }

            @Override
            protected String notificationTitle() {
                return getString(R.string.app_name);
            }
        };
    }
}
