// Stand-in for Firebase Messaging's RemoteMessage: only the members this project calls.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A message FCM delivered: its sender ("from") and its data, the other fields but Firebase's own
 * ("google." ones).
 */
public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!"from".equals(key) && !key.startsWith("google.")) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }
}
