package com.garbelix.sdk.service.helper.prefixengine;

/**
 * GENERAL tries the list in order every time; PICK_OVER starts from the prefix that answered
 * last, as long as the list has not been updated since.
 */
public enum SALRuleMode {
    /**
     * The default mode of a new ServerListModelLinkImpl.
     */
    GENERAL,
    PICK_OVER
}
