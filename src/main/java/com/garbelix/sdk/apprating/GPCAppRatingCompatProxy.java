package com.garbelix.sdk.apprating;

/**
 * What the app rating takes from the game.
 */
public interface GPCAppRatingCompatProxy {
    /**
     * The id that the standard flow's feedback is sent under.
     */
    String getGameId();
}
