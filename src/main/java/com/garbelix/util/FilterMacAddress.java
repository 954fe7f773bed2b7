package com.garbelix.util;

import java.util.Locale;

public class FilterMacAddress {

    /**
     * The fixed address that Android 6 and later report to apps, and the all-zero and broadcast
     * addresses, are no device addresses.
     */
    private static final String[] INVALID_ADDRESSES = {
            "02:00:00:00:00:00",
            "00:00:00:00:00:00",
            "ff:ff:ff:ff:ff:ff"
    };

    public static boolean isInvalidMacAdress(String macAddress) {
        if (macAddress == null) {
            return true;
        }
        // The id is trimmed and lower-cased before comparing. Only the colon-separated form is
        // listed, so a dash-separated address never matches these.
        String address = macAddress.trim().toLowerCase(Locale.US);
        if (address.isEmpty()) {
            return true;
        }
        for (String invalid : INVALID_ADDRESSES) {
            if (invalid.equals(address)) {
                return true;
            }
        }
        return false;
    }
}
