package com.garbelix.sdk.service.request.api;

/**
 * The game's API gateway credential: the token signs as the user name, the secret key makes the
 * signature.
 */
public class APIGatewayConfig {

    /**
     * No value is checked here; nulls are kept as given.
     */
    private final String gameId;
    private final String secretKey;
    private final String token;

    public APIGatewayConfig(String gameId, String secretKey, String token) {
        this.gameId = gameId;
        this.secretKey = secretKey;
        this.token = token;
    }

    public String getGameId() {
        return gameId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getToken() {
        return token;
    }
}
