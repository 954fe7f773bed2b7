/*
 * Labels the active network connection with a cellular generation, using the connectivity
 * service's NetworkInfo API. A single static method with no state does this, and every failure is
 * logged and turned into an empty string.
 */
package com.garbelix.sdk.jarvis.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class JNetworkUtils {
    private static final String TAG = "JNetworkUtils";

    /**
     * The generation ("2G", "3G", "4G", "5G") of the cellular network the device is connected
     * through, or the radio's own name for a type not listed here. Empty when the active network
     * is not cellular, there is none, or it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getCellularType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service is treated like having no active network.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Wi-Fi, Ethernet and any other non-mobile connection return "", so only mobile data
            // is classified.
            if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "";
            }
            // The subtype is one of TelephonyManager's NETWORK_TYPE constants, which the cases
            // group by generation.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN, cellular service carried over Wi-Fi, is counted as 4G here.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    // Gives the radio's own label for types not grouped above, such as
                    // NETWORK_TYPE_UNKNOWN.
                    return info.getSubtypeName();
            }
        } catch (Exception e) {
            // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission; without it a
            // SecurityException ends up here and the result is "".
            JLogUtils.e(TAG, "", e);
            return "";
        }
    }
}
