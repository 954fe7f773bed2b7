package com.garbelix.sdk;

/**
 * What the game tells the SDK about itself when it starts it.
 */
public class GPCConfiguration {
    private String gameId;
    private boolean delayInit;
    private boolean chinaMainland;
    private boolean complianceReview;
    private GPCGameDelegate gameDelegate;
    /**
     * Defaults to 20. There is no setter, so every configuration uses 20.
     */
    private int iapItemsPageSize = 20;

    /**
     * Every other option starts false or null until it is set.
     */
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

    /**
     * True while this build of the game is under a store's compliance review.
     */
    public boolean inComplianceReview() {
        return complianceReview;
    }

    public void setComplianceReview(boolean complianceReview) {
        this.complianceReview = complianceReview;
    }

    /**
     * Tells the SDK the game's current server and character; null until the game sets one.
     */
    public GPCGameDelegate getGameDelegate() {
        return gameDelegate;
    }

    public void setGameDelegate(GPCGameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
    }

    /**
     * How many store products one product-details query asks for when the payment items are loaded.
     */
    public int getIapItemsPageSize() {
        return iapItemsPageSize;
    }
}
