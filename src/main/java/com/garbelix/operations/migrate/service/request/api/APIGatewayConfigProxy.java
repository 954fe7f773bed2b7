package com.garbelix.operations.migrate.service.request.api;

/**
 * The API gateway credentials of the game, read when a signer is made.
 */
public interface APIGatewayConfigProxy {

    /**
     * Read again for each new signer, so changed credentials reach later signers.
     */
    String getGameId();

    String getSecretKey();

    /**
     * The user name the signature is made under.
     */
    String getToken();
}
