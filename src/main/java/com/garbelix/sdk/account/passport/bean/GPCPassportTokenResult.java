package com.garbelix.sdk.account.passport.bean;

/**
 * What a passport login gave: the passport token, and whether the account was made just now.
 */
public class GPCPassportTokenResult {
    /**
     * Null until setToken is called.
     */
    private String token;
    /**
     * False until set, so a result built without setAccountNewlyCreated reads as an existing
     * account.
     */
    private boolean accountNewlyCreated;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isAccountNewlyCreated() {
        return accountNewlyCreated;
    }

    public void setAccountNewlyCreated(boolean accountNewlyCreated) {
        this.accountNewlyCreated = accountNewlyCreated;
    }
}
