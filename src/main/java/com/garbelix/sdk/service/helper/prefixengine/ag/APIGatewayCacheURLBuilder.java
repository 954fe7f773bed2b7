package com.garbelix.sdk.service.helper.prefixengine.ag;

import com.garbelix.sdk.utils.modules.matcher.IURLsMatcher;

/**
 * The API gateway over a fixed list of addresses (the links cached from an earlier app config,
 * or the local ones), with no server list in front of them.
 */
public class APIGatewayCacheURLBuilder extends APIGatewayURLBuilder {

    /**
     * Adds nothing to APIGatewayURLBuilder, so prefixes and picks behave exactly as they do there.
     */
    public APIGatewayCacheURLBuilder(IURLsMatcher apisMatcher) {
        super(apisMatcher);
    }
}
