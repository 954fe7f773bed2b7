package com.garbelix.sdk.bean;

/**
 * The game server the player is on now.
 */
public class GPCServerInfo {
    /**
     * Immutable; a change of server means a new object.
     */
    private final String serverId;

    public GPCServerInfo(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
