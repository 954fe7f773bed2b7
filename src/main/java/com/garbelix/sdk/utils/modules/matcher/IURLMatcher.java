package com.garbelix.sdk.utils.modules.matcher;

/**
 * Gives the URL of one server.
 */
public interface IURLMatcher {

    /**
     * The server's base URL.
     */
    String URL();
}
