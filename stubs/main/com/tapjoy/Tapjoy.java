// Stand-in for the Tapjoy SDK's Tapjoy: only the members this project calls.
package com.tapjoy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no Tapjoy server here: each call is recorded, oldest first ("actionComplete id",
 * "setUserID id", "setDebugEnabled true", "requestContent placement", "showContent placement"),
 * and a user id set is taken at once.
 */
public class Tapjoy {

    private static final List<String> sCalls = new CopyOnWriteArrayList<>();

    public static void actionComplete(String actionId) {
        sCalls.add("actionComplete " + actionId);
    }

    public static void setUserID(String userId, TJSetUserIDListener listener) {
        sCalls.add("setUserID " + userId);
        if (listener != null) {
            listener.onSetUserIDSuccess();
        }
    }

    public static void setDebugEnabled(boolean enable) {
        sCalls.add("setDebugEnabled " + enable);
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    static void record(String call) {
        sCalls.add(call);
    }

    /** The calls so far. */
    public static List<String> recorded() {
        return sCalls;
    }
}
