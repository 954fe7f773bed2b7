// Stand-in for Firebase Messaging's FirebaseMessaging: only the members this project calls.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * There is no Firebase backend on this host: the registration token of this app instance is made
 * on the first request and kept for the life of the process.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // Made here and never failing, unlike Firebase, whose token comes from its servers.
            token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
        }
        return new CompletedTask(token);
    }

    /**
     * A task that already has its result; as with Firebase, listeners are called on the main thread.
     */
    private static class CompletedTask extends Task<String> {
        private final String result;

        CompletedTask(String result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public String getResult() {
            return result;
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public Task<String> addOnCompleteListener(final OnCompleteListener<String> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }
    }
}
