package com.garbelix.operations.migrate.utils.modules;

import android.content.Context;

import com.garbelix.operations.migrate.Configuration;

/**
 * A part of the operations SDK that ModulesManager starts and stops.
 */
public interface Module {

    /**
     * Each phase runs for every module, in list order, before the next phase starts.
     */
    void onPreInit(Context context, Configuration configuration);

    void onAsyncInit();

    void onInitFinish();

    void onDestroy();

    void onGameIdChange(String oldGameId, String newGameId);

    void onIGXIdChange(String oldIGXId, String newIGXId);

    void onSessionIdChange(String oldSessionId, String newSessionId);
}
