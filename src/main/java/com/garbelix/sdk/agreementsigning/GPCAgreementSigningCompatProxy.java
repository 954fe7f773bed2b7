package com.garbelix.sdk.agreementsigning;

/**
 * Whose agreement signing it is.
 */
public interface GPCAgreementSigningCompatProxy {
    /**
     * Both values go into the key of the last signing time, so they must stay stable for a player.
     */
    String getGameId();

    String getUserId();
}
