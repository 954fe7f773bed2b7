package com.garbelix.sdk.payment.flow.client.google.billing;

import android.text.TextUtils;

import com.garbelix.util.LogUtils;

import org.json.JSONObject;

/**
 * Derives the obfuscated account and profile ids that Play Billing keeps with a purchase from the gateway
 * payload: the account is the user, the profile the character ("cha_id") the purchase is for.
 */
public class ObfuscatedDataParser {

    /**
     * Null when the payload is not JSON.
     */
    public static ObfuscatedAccountData create(String payload, String accountId) {
        // A null or empty payload gives no ids at all, rather than empty ones.
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(payload);
            ObfuscatedAccountData data = new ObfuscatedAccountData();
            // The account id is never null: a missing account becomes an empty string.
            data.accountId = accountId == null ? "" : accountId;
            // optString gives an empty string when cha_id is absent, so a payload without it still
            // yields data.
            data.profileId = json.optString("cha_id");
            return data;
        } catch (Exception e) {
            LogUtils.e(BillingManager.TAG, "payload is not JSON:" + payload, e);
            return null;
        }
    }

    public static class ObfuscatedAccountData {
        public String accountId;
        public String profileId;
    }
}
