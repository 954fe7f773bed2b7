package com.garbelix.sdk.eventcollection.internal.device;

import org.json.JSONObject;

/**
 * When a device event is due: asked before the event is sent, told after it was.
 */
public interface EventGenerativeRule {

    /**
     * False means this event is not sent this time.
     */
    boolean shouldGenerate(JSONObject event);

    /**
     * Called once the event has gone out.
     */
    void generated(JSONObject event);
}
