/*
 * Bridges GPCSSOTokenCompatProxy to the session manager. It looks up the current session on each
 * call and forwards that session's answer to the caller's listener unchanged.
 */
package com.garbelix.sdk.account.ssotoken;

import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;

/**
 * Gets the token of the current session; without a session it answers 115004 and no token.
 */
public class GPCSSOTokenDefaultCompatProxy implements GPCSSOTokenCompatProxy {
    @Override
    public void getSSOTokenForWeb(GPCGetWebSSOTokenListener listener) {
        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        if (session == null) {
            // Without a session the listener is called at once, on the caller's thread, and the
            // return stops any request.
            listener.onComplete(new GPCSSOTokenException(GPCException.exception("115004", "10")), null);
            return;
        }
        // The fixed tag "GPCSDK_DEFAULT" goes with every request made through this proxy.
        session.requestSSOTokenForWeb("GPCSDK_DEFAULT", new GPCSession.GPCRequestSSOTokenForWebExceptionListener() {
            @Override
            public void onComplete(GPCSSOTokenException exception, String ssoToken) {
                listener.onComplete(exception, ssoToken);
            }
        });
    }
}
