package com.garbelix.sdk.eventcollection.internal.bean;

/**
 * An event of the SDK itself: its name and its value, a JSON object's text (as
 * GPCEventValue.serialize() gives it).
 */
public class GPCInternalEvent {

    private final String name;
    private final String value;

    /**
     * Neither argument is checked. A null value still reaches the packet and is sent there as "".
     */
    public GPCInternalEvent(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
