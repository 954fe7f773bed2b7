package com.garbelix.sdk.payment.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game tells the payment gateway about a purchase: the character and server it is for, and any
 * values of its own.
 */
public class GPCPaymentPayload {
    private final String chaId;
    private final int serverId;
    /**
     * Mutable and returned as is by getVaules, so callers put their own values straight into it.
     */
    private final Map<String, String> values = new HashMap<>();

    public GPCPaymentPayload(String chaId, int serverId) {
        this.chaId = chaId;
        this.serverId = serverId;
    }

    public String getChaId() {
        return chaId;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * The game's own values, sent beside cha_id and server_id.
     */
    public Map<String, String> getVaules() {
        return values;
    }

    @Override
    public String toString() {
        // Includes the game's extra values, so logging it prints everything the game put there.
        return "GPCPaymentPayload{cha_id=" + chaId + ", server_id=" + serverId + ", values=" + values + "}";
    }
}
