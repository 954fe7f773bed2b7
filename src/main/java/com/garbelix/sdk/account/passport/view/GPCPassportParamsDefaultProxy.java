/*
 * Holds the values a passport page is opened with and builds the headers it loads with. It crosses
 * to the activity serialized inside the Intent, so it keeps only final plain fields. The game id
 * header is read at call time, not at construction.
 */
package com.garbelix.sdk.account.passport.view;

import com.garbelix.sdk.GPCConfigurationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the page for a scenario; the page is told the game by the "x-gpc-game-id" header.
 */
public class GPCPassportParamsDefaultProxy implements IGPCPassportParamsProxy {
    private final int scenario;
    private final boolean isForAuditing;
    private final String headerBackground;

    public GPCPassportParamsDefaultProxy(int scenario, boolean isForAuditing, String headerBackground) {
        this.scenario = scenario;
        this.isForAuditing = isForAuditing;
        this.headerBackground = headerBackground;
    }

    @Override
    public int getScenario() {
        return scenario;
    }

    @Override
    public boolean getIsForAudting() {
        return isForAuditing;
    }

    @Override
    public String getHeaderBackground() {
        return headerBackground;
    }

    @Override
    public Map<String, String> getHeaders(String url) {
        // A new map on each call, so a caller may add to it. The url is not looked at, so every
        // page gets this one header. The game id comes from the shared configuration as it stands
        // at this moment.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-gpc-game-id", GPCConfigurationManager.sharedInstance().configuration().getGameId());
        return headers;
    }

    @Override
    public Map<String, String> getCommonWebViewRequestHeaders() {
        return null;
    }
}
