package com.garbelix.sdk.realname;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;

/**
 * The real-name state. With an exception the result may be the one cached earlier, which stays
 * valid until expireTime (epoch ms, 0 when there is none).
 */
public interface GPCVerificationStateListener {
    /**
     * expireTime is in milliseconds, unlike the result's expiresAt, which is in seconds.
     */
    void onResult(GPCException exception, GPCRealNameVerificationResult result, long expireTime);
}
