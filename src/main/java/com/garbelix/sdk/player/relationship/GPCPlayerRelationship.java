package com.garbelix.sdk.player.relationship;

/**
 * Records what a player does with the player relationship panel (the game's official accounts,
 * awards and questions), for the platform's statistics.
 */
public interface GPCPlayerRelationship {
    /**
     * panelAction names what the player did; opening and closing have their own methods.
     */
    void recordPanelAction(String playerUniqueId, String panelAction, GPCPlayerRelationshipRecordPanelActionCallback callback);

    void recordPanelClosed(String playerUniqueId, GPCPlayerRelationshipRecordPanelActionCallback callback);

    void recordPanelOpen(String playerUniqueId, GPCPlayerRelationshipRecordPanelActionCallback callback);
}
