// Stand-in for the SponsorPay (Fyber) SDK's SponsorPay: only the members this project calls.
package com.sponsorpay;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no Fyber server here: each start is recorded as "appId userId securityToken".
 */
public class SponsorPay {

    private static final List<String> sStarts = new CopyOnWriteArrayList<>();

    public static void start(String appId, String userId, String securityToken, Activity activity) {
        sStarts.add(appId + " " + userId + " " + securityToken);
    }

    /** The starts so far, oldest first. */
    public static List<String> recorded() {
        return sStarts;
    }
}
