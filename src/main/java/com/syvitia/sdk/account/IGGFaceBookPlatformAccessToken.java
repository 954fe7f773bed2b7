package com.syvitia.sdk.account;

/**
 * Facebook user ID and access token pair.
 */
public class IGGFaceBookPlatformAccessToken {
    /**
     * User ID
     */
    private String userID;
    /**
     * Access token
     */
    private String tokenString;

    /**
     * Get the current account ID
     * @return user ID
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Set the current account ID
     * @param userID user ID，
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Get the access token
     * @return Access token access code
     */
    public String getTokenString() {
        return tokenString;
    }

    /**
     * Set the current Access token access code
     * @param tokenString user login token
     */
    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }
}
