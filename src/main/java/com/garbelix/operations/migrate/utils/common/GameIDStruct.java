package com.garbelix.operations.migrate.utils.common;

/**
 * The parts of a game id.
 */
public class GameIDStruct {
    /**
     * Characters 4-5 of the game id: its language code ("01".."39"). Empty when the id is too short.
     */
    public String languagePart = "";

    public GameIDStruct(String gameId) {
        // Needs at least six characters so substring(4, 6) cannot throw; a null or shorter id
        // leaves the part empty.
        if (gameId != null && gameId.length() >= 6) {
            languagePart = gameId.substring(4, 6);
        }
    }
}
