// Stand-in for Amazon IAP's UserData: only the members this project calls.
package com.amazon.device.iap.model;

public class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    /** The Amazon account's id. */
    public String getUserId() {
        return userId;
    }
}
