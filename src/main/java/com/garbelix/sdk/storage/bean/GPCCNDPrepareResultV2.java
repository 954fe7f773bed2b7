package com.garbelix.sdk.storage.bean;

/**
 * What the storage reserved for an upload: the key, the payload and the URL the file will have.
 */
public class GPCCNDPrepareResultV2 {

    /**
     * Known before the file is sent; handed to GPCCDNPrepareAndUploaderListenerV2.onStart.
     */
    private final String key;
    private final String payload;
    private final String url;

    public GPCCNDPrepareResultV2(String key, String payload, String url) {
        this.key = key;
        this.payload = payload;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public String getPayload() {
        return payload;
    }

    public String getUrl() {
        return url;
    }
}
