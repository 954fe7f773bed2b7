package com.garbelix.tsh.pay.flow.cache;

/**
 * Where the loaded items came from.
 */
public enum ITEMS_SOURCE {
    /**
     * The only value: loaded items always came from the network.
     */
    LOADED_FROM_NETWORK
}
