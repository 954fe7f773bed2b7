package com.garbelix.sdk.account.socialcircle;

import android.content.Context;

import com.garbelix.sdk.account.GPCSession;

/**
 * What the social circle needs from its host: the player's session, a context, the device id.
 */
public interface GPCSocialCircleCompatProxy {
    /**
     * May be null when no player is logged in.
     */
    GPCSession playerSession();

    Context getContext();

    String getDeviceId();
}
