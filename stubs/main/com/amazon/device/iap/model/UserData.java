// Stand-in for Amazon IAP's UserData: only the members this project calls.
package com.amazon.device.iap.model;

public class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    /** The Amazon account's id. */
    public String getUserId() {
        return userId;
    }

    /** The marketplace of the account (e.g. "US"). */
    public String getMarketplace() {
        return marketplace;
    }
}
