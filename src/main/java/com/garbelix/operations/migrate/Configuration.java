package com.garbelix.operations.migrate;

/**
 * The settings the operations SDK starts with.
 */
public class Configuration {

    /**
     * All three fields are stored exactly as given, including null. Nothing here validates them.
     */
    private String gameId;
    private String secretKey;
    /**
     * This holds the configuration text itself, not a path to it.
     */
    private String familyConfTxt;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    /**
     * The API gateway signing key; when empty at start, the family configuration's key fills it.
     */
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The family configuration text (the form of the conf.toml.txt asset); when empty, the asset
     * is read.
     */
    public String getFamilyConfTxt() {
        return familyConfTxt;
    }

    public void setFamilyConfTxt(String familyConfTxt) {
        this.familyConfTxt = familyConfTxt;
    }
}
