package com.garbelix.operations.migrate.service.helper.prefixengine;

/**
 * The kinds of server list.
 */
public enum RuleType {
    /**
     * APIGatewayURLBuilder passes this key when it stores its pick.
     */
    APIGATEWAY
}
