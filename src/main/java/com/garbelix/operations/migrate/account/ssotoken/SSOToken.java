package com.garbelix.operations.migrate.account.ssotoken;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web SSO token: what the platform's web pages take in place of the player's access key. It is
 * issued for one access key and lives "expires_in" seconds from when it is received.
 */
public class SSOToken {
    private final String accessToken;
    private final String ssoToken;
    private final long expiresAt;

    private SSOToken(String accessToken, String ssoToken, long expiresAt) {
        // Null becomes "", so the token is never null and isValid only needs the emptiness test.
        this.accessToken = accessToken == null ? "" : accessToken;
        this.ssoToken = ssoToken == null ? "" : ssoToken;
        this.expiresAt = expiresAt;
    }

    /**
     * From the "data" of an SSO token answer: {"sso_token": "...", "expires_in": seconds}.
     */
    public static SSOToken createFormJson(String accessToken, JSONObject data) throws JSONException {
        // expires_in is in seconds from receipt, e.g. 7200 gives now + 7,200,000 ms. A missing key
        // throws JSONException.
        return new SSOToken(accessToken, data.getString("sso_token"),
                System.currentTimeMillis() + data.getLong("expires_in") * 1000);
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
        // The check is strict: at exactly expiresAt the token already counts as invalid.
        return !TextUtils.isEmpty(ssoToken) && System.currentTimeMillis() < expiresAt;
    }
}
