// Stand-in for the MobileAppTracker (MAT) SDK's MobileAppTracker: only the members this project calls.
package com.mobileapptracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no tracking server here: the user id set and each event measured are recorded, oldest
 * first, as "setUserId id" and "measureEvent event".
 */
public class MobileAppTracker {

    private static final MobileAppTracker INSTANCE = new MobileAppTracker();

    private final List<String> calls = new CopyOnWriteArrayList<>();

    public static MobileAppTracker getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        calls.add("setUserId " + userId);
    }

    public void measureEvent(String eventName) {
        calls.add("measureEvent " + eventName);
    }

    public void measureEvent(MATEvent event) {
        calls.add("measureEvent " + event);
    }

    /** The calls so far. */
    public List<String> recorded() {
        return calls;
    }
}
