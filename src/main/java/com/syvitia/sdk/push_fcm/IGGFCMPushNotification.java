/*
 * FCM implementation of the base push notification, kept as a lazily created singleton. Support
 * depends on Google Play Services being available, the token comes from FirebaseInstanceId, and
 * re-registering calls initialize with the current session's IGGID.
 */
package com.syvitia.sdk.push_fcm;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvitia.sdk.account.IGGAccountSession;

public class IGGFCMPushNotification extends IGGBasePushNotification {

    private static final String TAG = "FCMPush";
    private static IGGFCMPushNotification instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static IGGFCMPushNotification sharedInstance() {
        if (instance == null ) {
            instance = new IGGFCMPushNotification();
        }
        return instance;
    }

    private IGGFCMPushNotification() {
    }

    @Override
    public boolean isSupported() {
        // Any exception from the Play Services check is treated as SERVICE_INVALID, so the device
        // counts as unsupported.
        int result = 0;
        try {
            result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            result = ConnectionResult.SERVICE_INVALID;
        }
        boolean flag = false;
        if (result != ConnectionResult.SUCCESS) {
            flag = false;
            Log.w(TAG, "This device FCM is not supported. No valid Google Play Services APK found");
        } else {
            flag = true;
        }
        return  flag;
    }

    @Override
    public void onUninitialized() {
    }

    @Override
    protected String getPushToken() {
        String token = null;
        try {
            // Returns null when the call throws, and the base register treats that as having no
            // token.
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return token;
    }

    @Override
    protected void onNeedReregister() {
        // Needs a current account session; a null currentSession throws here.
        this.initialize(IGGAccountSession.currentSession.getIGGId());
    }

    @Override
    protected String getPushType() {
        return "8";
    }

}
