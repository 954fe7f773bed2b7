package com.garbelix.sdk.account.socialcircle;

import android.content.Context;

import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.utils.modules.ModulesManager;

/**
 * The current session, the SDK's context and the device id the servers know the device by.
 */
public class GPCSocialCircleCompatDefaultProxy implements GPCSocialCircleCompatProxy {
    @Override
    public GPCSession playerSession() {
        // Read at each call, so a logout or a new login shows in the next answer. This may be null
        // when no one is logged in.
        return GPCSessionManager.sharedInstance().currentSession();
    }

    @Override
    public Context getContext() {
        return ModulesManager.getContext();
    }

    @Override
    public String getDeviceId() {
        return ModulesManager.dataCenterModule().getGuestDeviceId();
    }
}
