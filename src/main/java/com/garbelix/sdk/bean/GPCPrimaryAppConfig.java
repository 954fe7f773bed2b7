package com.garbelix.sdk.bean;

import com.garbelix.sdk.GPCSDKConstant;

/**
 * The app's primary config as the server sends it, with what is read from it: maintenance,
 * announcements, game flags, the inform type and the app rating status.
 */
public class GPCPrimaryAppConfig {
    /**
     * Plain setters fill this object after parsing; nothing here checks values or whether they
     * agree with each other.
     */
    private int id;
    private String clientIP;
    /**
     * False unless set, so the object counts as freshly loaded.
     */
    private boolean localConfig;
    private String node;
    private String protocolNumber;
    private String rawString;
    private GPCSDKConstant.GPCAppSource source;
    /**
     * Text as received; no date parsing happens here.
     */
    private String updateAt;
    private String metaData;
    private GPCGameMaintenance maintenance;
    private GPCGameAnnouncements announcements;
    /**
     * Integer, not int, so a config without flags.game is told apart from one whose flags are 0.
     */
    private Integer gameFlags;
    private String informType;
    /**
     * Kept as the server's text, not as a GPCAppRatingMode.
     */
    private String appRatingStatus;

    public void setId(int id) {
        this.id = id;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setLocalConfig(boolean localConfig) {
        this.localConfig = localConfig;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void setProtocolNumber(String protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    public void setRawString(String rawString) {
        this.rawString = rawString;
    }

    public void setSource(GPCSDKConstant.GPCAppSource source) {
        this.source = source;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * The meta data decrypted from the config's "_" part, "" when it carries none.
     */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /**
     * Null when the config has no text.
     */
    public GPCGameMaintenance getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(GPCGameMaintenance maintenance) {
        this.maintenance = maintenance;
    }

    /**
     * Null when the config has no Messages.
     */
    public GPCGameAnnouncements getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(GPCGameAnnouncements announcements) {
        this.announcements = announcements;
    }

    /**
     * flags.game of the meta data; null without it.
     */
    public Integer getGameFlags() {
        return gameFlags;
    }

    public void setGameFlags(Integer gameFlags) {
        this.gameFlags = gameFlags;
    }

    public void setInformType(String informType) {
        this.informType = informType;
    }

    public void setAppRatingStatus(String appRatingStatus) {
        this.appRatingStatus = appRatingStatus;
    }
}
