package com.garbelix.sdk;

public class GPCSDKConstant {

    /**
     * Where an app config came from: the server, the local backup, the rescue copy, or unknown.
     */
    public enum GPCAppSource {
        REMOTE, LOCAL, RESCUE, UNKNOWN
    }

    /**
     * The three kinds of server that app configs are loaded from, in the order they are tried.
     */
    public enum CDNType {
        DYNAMIC_ADDRESS, SND_ADDRESS, STATIC_ADDRESS
    }

    public enum GPCAppConfigContentFormat {
        DEFAULT
    }
}
