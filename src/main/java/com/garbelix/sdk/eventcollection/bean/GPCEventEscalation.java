package com.garbelix.sdk.eventcollection.bean;

/**
 * How soon an event is submitted: NORMAL waits until the stream's buffer reaches the config's
 * edges (record count, cache size, send interval); IMMEDIATE submits it at once.
 */
public enum GPCEventEscalation {
    NORMAL,
    /**
     * In OnlyRecord mode, IMMEDIATE events are also only written and never submitted.
     */
    IMMEDIATE
}
