// Stand-in for Play services' AdvertisingIdClient: only the members this project calls.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * There are no Play services on this host, so the lookup reports them not available, unless a
 * test has set an id with {@link #setAdvertisingIdInfo(Info)}.
 */
public class AdvertisingIdClient {

    /** Error code of Play services' ConnectionResult.SERVICE_MISSING. */
    private static final int SERVICE_MISSING = 1;

    private static volatile Info sInfo;

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * For tests: the info that the next lookups return; null makes Play services not available again.
     */
    public static void setAdvertisingIdInfo(Info info) {
        sInfo = info;
    }

    /**
     * Works on any thread, unlike Play services, which throws IllegalStateException when called on
     * the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        Info info = sInfo;
        if (info == null) {
            throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
        }
        return info;
    }
}
