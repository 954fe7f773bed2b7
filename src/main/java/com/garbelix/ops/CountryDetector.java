/*
 * Returns a country code from the telephony service, falling back from the SIM to the network to
 * the device locale.
 */
package com.garbelix.ops;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The player's country: the SIM's, else the mobile network's, else the device locale's.
 */
public class CountryDetector {

    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // The two telephony values are lower-case ISO codes such as "us", while the locale
            // fallback is upper case such as "US".
            if (!TextUtils.isEmpty(telephony.getSimCountryIso())) {
                return telephony.getSimCountryIso();
            }
            if (!TextUtils.isEmpty(telephony.getNetworkCountryIso())) {
                return telephony.getNetworkCountryIso();
            }
        }
        return Locale.getDefault().getCountry();
    }
}
