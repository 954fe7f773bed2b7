package com.syvitia.sdk.push_fcm;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.util.DeviceUtil;

/**
 * 1. Extend FirebaseInstanceIdService and override onTokenRefresh as a callback each time FCM registration token changes.
 * 2. Add this service to the AndroidManifest.xml. It is invoked when the registration token changes.
 */
public class IGGFCMInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FCMInstanceIDService";

    /**
     * Called by Firebase whenever the FCM token changes; the new token is forwarded to the FCM
     * push singleton.
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        register(refreshedToken);
    }

    private void register(String fcmToken) {
		Log.d(TAG, "register token: " + fcmToken);
		AdvertisingIdClient.Info adInfo = DeviceUtil.getAdvertisingIdInfo(IGGSDK.sharedInstance().getApplication());
		String adid = "";
		if (adInfo != null) {
			adid = adInfo.getId();
		}

		// Registration needs a signed-in account; with no session or no IGG id the new token is
		// not sent and waits for the next initialize.
		if (IGGAccountSession.currentSession != null && IGGAccountSession.currentSession.getIGGId() != null) {
			Log.d(TAG, "ADID:" + adid);
			IGGFCMPushNotification.sharedInstance().register(fcmToken, adid);
		}
	}
}
