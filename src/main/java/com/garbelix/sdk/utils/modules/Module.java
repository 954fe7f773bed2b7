package com.garbelix.sdk.utils.modules;

import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;

/**
 * A part of the SDK that ModulesManager starts and keeps informed. onPreInit runs first on the
 * caller's thread; onAsyncInit, onDelayedInit and onInitFinish follow in that order off it.
 */
public interface Module {
    void onPreInit(Context context, GPCConfiguration configuration);

    void onAsyncInit();

    void onDelayedInit();

    void onInitFinish();

    /**
     * ModulesManager calls this on the old modules when init runs again, but never on the
     * notification center.
     */
    void onDestroy();

    void onGameIdChange(String oldId, String newId);

    void onSessionIdChange(String oldId, String newId);

    void onUserIdChange(String oldId, String newId);
}
