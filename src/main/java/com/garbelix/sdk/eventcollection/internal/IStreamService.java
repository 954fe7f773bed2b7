package com.garbelix.sdk.eventcollection.internal;

import com.garbelix.sdk.eventcollection.internal.bean.EventPacket;

/**
 * Where packed events go: written to a buffer, then submitted (flush) or dropped (purgeBuffer).
 */
public interface IStreamService {

    /**
     * EventHubClient calls write and flush on the collection's thread; it calls purgeBuffer on the
     * caller's thread.
     */
    void write(EventPacket packet);

    void flush();

    void purgeBuffer();
}
