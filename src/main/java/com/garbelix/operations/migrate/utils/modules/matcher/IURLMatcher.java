package com.garbelix.operations.migrate.utils.modules.matcher;

/**
 * Gives one service address.
 */
public interface IURLMatcher {

    /**
     * A single address; IURLsMatcher gives several in order.
     */
    String URL();
}
