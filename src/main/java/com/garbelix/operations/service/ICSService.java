package com.garbelix.operations.service;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.service.bean.GotoForwardResult;

/**
 * The customer-service calls.
 */
public interface ICSService {

    /**
     * Exchanges the game id and the player's web SSO token for the customer-service page to
     * forward the player to.
     */
    void gotoForward(String gameId, String ssoToken, OnGotoForwardResultCallback callback);

    /**
     * gotoForward returns nothing, so its answer comes only through this callback.
     */
    interface OnGotoForwardResultCallback {
        /**
         * The result is null unless the exception is none.
         */
        void onResult(GPCException exception, GotoForwardResult result);
    }
}
