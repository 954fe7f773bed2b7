package com.garbelix.sdk.realname;

import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;

/**
 * The player's real-name state, with the server's time when it was told.
 */
public interface GPCCheckRealNameStateCallback {
    void onError(GPCException exception);

    /**
     * serverTime comes from the server, so it does not depend on the device's clock.
     */
    void onResult(GPCRealNameVerificationResult result, GPCEasternStandardTime serverTime);
}
