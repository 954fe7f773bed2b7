package com.garbelix.sdk.push;

import android.content.Context;

import com.garbelix.sdk.push.bean.PushType;
import com.garbelix.util.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The push provider of Firebase Cloud Messaging: the token comes from Firebase Messaging, and the
 * device is supported where Play services are available.
 */
public class GPCFCMPushNotification extends BasePushNotification {
    public static final String TAG = "FCMPush";

    public GPCFCMPushNotification(Context context) {
        super(context);
    }

    @Override
    public void registerDevice() {
        fetchPushToken();
    }

    @Override
    public String getPushType() {
        // The enum name, "FCM", is the type string sent to the server.
        return PushType.FCM.toString();
    }

    /**
     * The callback gets the token only when Firebase has one; a failure is logged and nothing is
     * registered.
     */
    @Override
    public void requestPushToken(final IGetPushTokenCallback callback) {
        try {
            // The token arrives later on the task's listener, not on this call.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure the callback is never called, so a waiting caller gets no token
                    // at all.
                    if (!task.isSuccessful()) {
                        LogUtils.w(TAG, "getToken failed", task.getException());
                        return;
                    }
                    callback.onGot(task.getResult());
                }
            });
        } catch (Exception e) {
            // Catches e.g. Firebase not being set up in this app; the callback is then not called.
            LogUtils.e(TAG, "getToken failed", e);
        }
    }

    /**
     * The Firebase token belongs to the app instance and stays; the server was told in unRegister.
     */
    @Override
    public void onUninitialized() {
    }

    @Override
    public boolean isSupported() {
        int result;
        try {
            // Any result but SUCCESS (missing, outdated or disabled Play services) makes the
            // device unsupported.
            result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        } catch (Exception e) {
            // A failing check counts as no Play services, so the device is taken as unsupported.
            LogUtils.e(TAG, "", e);
            result = ConnectionResult.SERVICE_INVALID;
        }
        if (result != ConnectionResult.SUCCESS) {
            LogUtils.w(TAG, "This device FCM is not supported. No valid Google Play Services APK found");
            return false;
        }
        return true;
    }
}
