package com.garbelix.sdk;

/**
 * What the game tells the SDK about itself when it starts it.
 */
public class GPCConfiguration {
    private String gameId;
    private boolean delayInit;
    private boolean chinaMainland;

    public GPCConfiguration(String gameId) {
        this.gameId = gameId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    /**
     * With a delayed init the device id is made in onDelayedInit rather than at start.
     */
    public boolean isDelayInit() {
        return delayInit;
    }

    public void setDelayInit(boolean delayInit) {
        this.delayInit = delayInit;
    }

    public boolean isChinaMainland() {
        return chinaMainland;
    }

    public void setChinaMainland(boolean chinaMainland) {
        this.chinaMainland = chinaMainland;
    }
}
