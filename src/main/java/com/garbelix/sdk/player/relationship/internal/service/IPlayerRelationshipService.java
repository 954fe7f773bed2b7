/*
 * Sends one player's panel action to the server. The callback learns the outcome only through the
 * exception it is given.
 */
package com.garbelix.sdk.player.relationship.internal.service;

import com.garbelix.sdk.player.relationship.GPCPlayerRelationshipRecordPanelActionCallback;

/**
 * Reports panel actions to the server.
 */
public interface IPlayerRelationshipService {
    void reportPlayerRelationshipPanelAction(String playerUniqueId, String panelAction,
                                             GPCPlayerRelationshipRecordPanelActionCallback callback);
}
