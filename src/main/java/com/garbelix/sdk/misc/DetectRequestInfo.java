package com.garbelix.sdk.misc;

import com.garbelix.sdk.blacklistedword.listener.GPCDetectResultListener;

import java.util.UUID;

/**
 * One content check waiting in the detector's queue. The scenario is the detector's app id; the
 * queue tag names this request alone, so that a result can be matched to it.
 */
public class DetectRequestInfo {

    private final String appId;
    private final String gameId;
    private final String content;
    private final String dataId;
    private final String dataType;
    private final String payload;
    private final GPCDetectResultListener listener;
    /**
     * A new random UUID for each instance, so two requests with the same content still get
     * different tags.
     */
    private final String queueTag = UUID.randomUUID().toString();

    /**
     * No argument is checked; nulls are kept as given.
     */
    public DetectRequestInfo(String appId, String gameId, String content, String dataId, String dataType,
                             String payload, GPCDetectResultListener listener) {
        this.appId = appId;
        this.gameId = gameId;
        this.content = content;
        this.dataId = dataId;
        this.dataType = dataType;
        this.payload = payload;
        this.listener = listener;
    }

    public String getAppId() {
        return appId;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Always the app id; this getter and getAppId return the same value.
     */
    public String getScenario() {
        return appId;
    }

    public String getQueueTag() {
        return queueTag;
    }

    public String getContent() {
        return content;
    }

    public String getDataId() {
        return dataId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getPayload() {
        return payload;
    }

    public GPCDetectResultListener getListener() {
        return listener;
    }
}
