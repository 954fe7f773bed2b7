package com.garbelix.sdk.account.ssotoken;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web SSO token: what web pages of the platform take in place of the player's access key. It is
 * issued for one access key and lives "expires_in" seconds from when it is received.
 */
public class GPCSSOToken {
    private final String accessToken;
    private final String ssoToken;
    private final long expiresAt;

    /**
     * @param expiresAt epoch milliseconds
     */
    public GPCSSOToken(String accessToken, String ssoToken, long expiresAt) {
        // Null becomes "", so the getters never return null, and a missing token makes isValid
        // false.
        this.accessToken = accessToken == null ? "" : accessToken;
        this.ssoToken = ssoToken == null ? "" : ssoToken;
        this.expiresAt = expiresAt;
    }

    /**
     * From the "data" of an SSO token answer: {"sso_token": "...", "expires_in": seconds}.
     */
    public static GPCSSOToken createFormJson(String accessToken, JSONObject data) throws JSONException {
        // Expiry is counted from receipt, on this device's clock. For example, expires_in 7200
        // received at 1000000 ms gives 8200000 ms. Throws if either field is missing.
        return new GPCSSOToken(accessToken, data.getString("sso_token"),
                System.currentTimeMillis() + data.getLong("expires_in") * 1000);
    }

    /**
     * From the "data" of a login or access key answer, which may carry a token beside the key in
     * the same two fields; null when it carries none.
     */
    public static GPCSSOToken createFormJsonForAccessKeyReponse(String accessKey, JSONObject data) throws JSONException {
        // isNull is also true for an absent key, so both a missing sso_token and a JSON null one
        // give null.
        if (data.isNull("sso_token")) {
            return null;
        }
        return createFormJson(accessKey, data);
    }

    /**
     * The access key the token was issued for.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    /**
     * Epoch milliseconds.
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(ssoToken) && System.currentTimeMillis() < expiresAt;
    }
}
