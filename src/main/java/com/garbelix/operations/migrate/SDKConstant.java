package com.garbelix.operations.migrate;

/**
 * Constants of the operations SDK.
 */
public class SDKConstant {

    /**
     * The kind of CDN node a static resource is fetched from: the static address, the dynamic
     * (standby) one, or the SND one.
     */
    public enum CDNType {
        STATIC_ADDRESS, DYNAMIC_ADDRESS, SND_ADDRESS
    }
}
