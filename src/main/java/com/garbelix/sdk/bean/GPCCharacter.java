package com.garbelix.sdk.bean;

/**
 * The game character the player plays now.
 */
public class GPCCharacter {
    /**
     * Immutable; a change of character means a new object.
     */
    private final String charId;

    public GPCCharacter(String charId) {
        this.charId = charId;
    }

    public String getCharId() {
        return charId;
    }
}
