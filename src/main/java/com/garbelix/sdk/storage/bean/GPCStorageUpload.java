package com.garbelix.sdk.storage.bean;

/**
 * An upload prepared by GPCCDNUploader.prepare, to be performed later: the file, the name it is
 * stored under, the signature ("" when the SDK signs it), the game, the time taken when it was
 * prepared and the shelf time (null: kept for good).
 */
public class GPCStorageUpload {

    private final String filePath;
    private final String uniqueName;
    private final String sign;
    private final String gameId;
    /**
     * Taken when prepared, not when performed; 0 or less is not sent.
     */
    private final long timestamp;
    /**
     * Null keeps the file for good, and it is then uploaded with the player's web SSO token.
     */
    private final GPCStorageShelfTime shelfTime;

    public GPCStorageUpload(String filePath, String uniqueName, String gameId, long timestamp, GPCStorageShelfTime shelfTime) {
        // Without a sign: "" makes the SDK sign the file when it is performed.
        this(filePath, uniqueName, "", gameId, timestamp, shelfTime);
    }

    public GPCStorageUpload(String filePath, String uniqueName, String sign, String gameId, long timestamp,
                            GPCStorageShelfTime shelfTime) {
        this.filePath = filePath;
        this.uniqueName = uniqueName;
        this.sign = sign;
        this.gameId = gameId;
        this.timestamp = timestamp;
        this.shelfTime = shelfTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getSign() {
        return sign;
    }

    public String getGameId() {
        return gameId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public GPCStorageShelfTime getShelfTime() {
        return shelfTime;
    }
}
