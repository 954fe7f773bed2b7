package com.garbelix.sdk.account.socialcircle;

/**
 * An outside social network whose accounts the social circle knows, by the name the servers give
 * it (e.g. "facebook").
 */
public class GPCAcceptedNetwork {
    /**
     * Must be the servers' name for the network, e.g. "facebook", not a display label.
     */
    public String name;
}
