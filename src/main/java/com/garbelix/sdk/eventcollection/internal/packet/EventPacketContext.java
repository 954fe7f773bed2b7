package com.garbelix.sdk.eventcollection.internal.packet;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Who and where an event comes from: the user, the game, the device's ids, the session and the
 * app's lifecycle.
 */
public final class EventPacketContext {
    /**
     * All fields are final, so a context never changes once it is built.
     */
    private final String userId;
    private final String gameId;
    private final String uiid;
    private final String udid;
    private final String adid;
    private final String oaid;
    private final String sessionId;
    private final String lifecycleId;

    /**
     * Values are stored as given; this form never turns null into "". Only the mask form supplies
     * "".
     */
    public EventPacketContext(String userId, String gameId, String uiid, String udid, String adid, String oaid,
                              String sessionId, String lifecycleId) {
        this.userId = userId;
        this.gameId = gameId;
        this.uiid = uiid;
        this.udid = udid;
        this.adid = adid;
        this.oaid = oaid;
        this.sessionId = sessionId;
        this.lifecycleId = lifecycleId;
    }

    /**
     * The form of a Kotlin constructor with default arguments: bit i of the mask set means that
     * argument i (from 0) takes its default, "". EventPacketContextProvider calls this form.
     */
    public EventPacketContext(String userId, String gameId, String uiid, String udid, String adid, String oaid,
                              String sessionId, String lifecycleId, int defaultsMask, DefaultConstructorMarker marker) {
        // Example: a mask of 0b10000001 (129) gives "" for userId and lifecycleId and keeps the
        // other six arguments as passed.
        this((defaultsMask & 1) != 0 ? "" : userId,
                (defaultsMask & (1 << 1)) != 0 ? "" : gameId,
                (defaultsMask & (1 << 2)) != 0 ? "" : uiid,
                (defaultsMask & (1 << 3)) != 0 ? "" : udid,
                (defaultsMask & (1 << 4)) != 0 ? "" : adid,
                (defaultsMask & (1 << 5)) != 0 ? "" : oaid,
                (defaultsMask & (1 << 6)) != 0 ? "" : sessionId,
                (defaultsMask & (1 << 7)) != 0 ? "" : lifecycleId);
    }

    public String getUserId() {
        return userId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getUiid() {
        return uiid;
    }

    public String getUdid() {
        return udid;
    }

    public String getAdid() {
        return adid;
    }

    public String getOaid() {
        return oaid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLifecycleId() {
        return lifecycleId;
    }
}
