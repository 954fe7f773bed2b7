// Stand-in for Amazon IAP's UserDataResponse: only the members this project calls.
package com.amazon.device.iap.model;

public class UserDataResponse {
    public enum RequestStatus {
        /**
         * This enum has only SUCCESSFUL; Amazon IAP's also has FAILED and NOT_SUPPORTED.
         */
        SUCCESSFUL
    }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
