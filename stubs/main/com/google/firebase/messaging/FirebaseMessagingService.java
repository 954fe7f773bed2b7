// Stand-in for Firebase Messaging's FirebaseMessagingService: only the members this project calls.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * The app's receiver of FCM messages. Firebase is not on this host: every intent the service is
 * started with is a message, its extras the message's fields, handed to onMessageReceived off the
 * main thread as FCM does.
 */
public abstract class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
