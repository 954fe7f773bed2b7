package com.garbelix.sdk.eventcollection;

/**
 * Tells the event collection which game and which user its events belong to.
 */
public interface GPCEventCollectionCompatProxy {

    /**
     * The id of the game the events are collected for.
     */
    String getGameId();

    /**
     * Null when no user is logged in.
     */
    String getUserID();
}
