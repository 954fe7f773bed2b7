/*
 * An immutable holder read by EventPacket.stringify, which writes the name as "event", the two
 * enums by their constant names and the timestamp as "ts".
 */
package com.garbelix.sdk.eventcollection.internal.bean;

import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation;
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance;

/**
 * An event as it was sent: its name, how it was sent and when (epoch milliseconds).
 */
public class RawEvent {

    private final String name;
    private final GPCEventEscalation escalation;
    private final GPCEventImportance importance;
    /**
     * EventHubClient takes this when send is called, before packing is queued, so the record keeps
     * the send time even if packing runs later.
     */
    private final long timestamp;

    public RawEvent(String name, GPCEventEscalation escalation, GPCEventImportance importance, long timestamp) {
        this.name = name;
        this.escalation = escalation;
        this.importance = importance;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public GPCEventEscalation getEscalation() {
        return escalation;
    }

    public GPCEventImportance getImportance() {
        return importance;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
