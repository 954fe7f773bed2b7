// Stand-in for Play services' GooglePlayServicesUtil: only the members this project calls.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Push on this host goes through the Firebase Messaging stand-in, which needs nothing of the
 * device, so Play services count as available.
 */
public class GooglePlayServicesUtil {

    /**
     * Always SUCCESS here; Play services checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
