/*
 * Declares the account server's calls. Every method is asynchronous: it returns nothing and
 * reports through the listener passed in. Simple calls report through the generic request
 * listener, while bindings, binding lists and key checks have listeners of their own.
 */
package com.garbelix.sdk.account.service;

import com.garbelix.sdk.account.bean.GPCThirdPartyAuthorizationProfile;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;

/**
 * The account server's member calls: guest and third-party login, bindings, access key checks.
 */
public interface AccountService {
    void createAndLoginWithDevice(GPCServiceRequest.GPCServiceRequestFinishListener requestListener);

    /**
     * The profile's platform name and token JSON are what the server checks with that platform.
     */
    void createAndLoginWithThirdPartyAuthorization(GPCThirdPartyAuthorizationProfile tpProfile,
            GPCServiceRequest.GPCServiceRequestFinishListener requestListener);

    void loginAsGuest(GPCServiceRequest.GPCServiceRequestFinishListener requestListener);

    void loginWithThirdPartyAccount(GPCThirdPartyAuthorizationProfile tpProfile,
            GPCServiceRequest.GPCServiceRequestFinishListener requestListener);

    /**
     * The player's access key goes separately from the profile. A conflict with another user is
     * reported as that user's id, not only as an exception.
     */
    void bindToThirdPartyAccount(String tpAccessToken, GPCThirdPartyAuthorizationProfile tpProfile,
            BindThirdPartyAccountListener resultListener);

    void checkThirdPartyAccountHasBind(GPCThirdPartyAuthorizationProfile profile,
            GPCServiceRequest.GPCServiceRequestFinishListener requestListener);

    void checkDeviceHasBind(GPCServiceRequest.GPCServiceRequestFinishListener requestListener);

    /**
     * @param types the login types asked for, comma separated; all when empty
     */
    void requestBindingProfile(String accessToken, String types, CheckBoundResultListener resultListener);

    /**
     * The result comes back as a boolean plus the raw JSON of the server's data.
     */
    void requestVerifyAccessKey(String accessToken, VerifyAccessKeyListener listener);
}
