package com.garbelix.sdk.account.ssotoken;

/**
 * Where a feature gets the player's web SSO token from.
 */
public interface GPCSSOTokenCompatProxy {
    interface GPCGetWebSSOTokenListener {
        /**
         * @param ssoToken null when none could be had
         */
        void onComplete(GPCSSOTokenException exception, String ssoToken);
    }

    /**
     * exception and ssoToken come together; check exception.isOccurred() before using the token.
     */
    void getSSOTokenForWeb(GPCGetWebSSOTokenListener listener);
}
