package com.garbelix.operations.compact;

/**
 * Tells the operations SDK's parts the game and the player they serve.
 */
public interface OperationsCompatProxy {
    /**
     * The default proxy answers null until the SDK is initialized.
     */
    String getGameId();

    String getUserId();
}
