// Stand-in for the AppsFlyer SDK's AppsFlyerLib: only the members this project calls.
package com.appsflyer;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no AppsFlyer server here: each event is recorded as "name {values}", oldest first.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private String uid;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues)));
    }

    /** AppsFlyer's id of this install: made on the first call and kept for the life of the process. */
    public synchronized String getAppsFlyerUID(Context context) {
        if (uid == null) {
            uid = "af-" + UUID.randomUUID();
        }
        return uid;
    }

    /** The events logged so far. */
    public List<String> recorded() {
        return events;
    }
}
