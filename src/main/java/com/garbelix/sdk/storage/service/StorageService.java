package com.garbelix.sdk.storage.service;

/**
 * The game's CDN storage (V1). A file kept for good is uploaded with the player's web SSO token;
 * one with a shelf time (days) without it. An empty sign is made by the SDK; a timestamp of 0 or
 * less is not sent.
 */
public interface StorageService {

    /**
     * name is the stored name; a sign of "" makes the SDK sign the file.
     */
    void upload(String filePath, String name, String sign, String gameID, long timestamp, UploadListener listener);

    /**
     * days is the shelf time; this form uploads without the web SSO token.
     */
    void uploadWithTimeValidity(String filePath, String name, String sign, String gameID, int days, long timestamp,
                                UploadListener listener);

    @Deprecated
    void upload(String filePath, String name, String gameID, long timestamp, UploadListener listener);

    @Deprecated
    void uploadWithTimeValidity(String filePath, String name, String gameID, int days, long timestamp,
                                UploadListener listener);
}
