package com.garbelix.sdk.service.helper.prefixengine;

/**
 * The kinds of server list the metadata carries.
 */
public enum RuleType {
    /**
     * The only rule type; switches over RuleType cover just this.
     */
    APIGATEWAY
}
