package com.garbelix.sdk.utils.modules.matcher;

import java.util.List;

/**
 * Gives the URLs of a server that several addresses serve, in the order to try them.
 */
public interface IURLsMatcher {

    /**
     * First address is the first to try; FamilyApisUrlMatcher never gives null.
     */
    List<String> URLs();
}
