package com.garbelix.sdk.realname;

import com.garbelix.sdk.account.ssotoken.GPCSSOTokenCompatProxy;

/**
 * Whose real-name state is asked for, and the web SSO token to ask with.
 */
public interface GPCRealNameVerificationCompatProxy extends GPCSSOTokenCompatProxy {
    /**
     * Together with the game id, names whose state is asked for.
     */
    String getUserId();

    String getGameId();

    String getAccessKey();
}
