/*
 * Immutable value handed to onSuccess by both V2 upload listeners; the constructor sets all four
 * fields once, and the getters return them unchanged.
 */
package com.garbelix.sdk.storage.bean;

/**
 * An uploaded file (V2): its resource id and key in the storage, its URL and its payload.
 */
public class GPCCDNUploaderResultV2 {

    private final String resourceId;
    private final String key;
    private final String url;
    private final String payload;

    public GPCCDNUploaderResultV2(String resourceId, String key, String url, String payload) {
        this.resourceId = resourceId;
        this.key = key;
        this.url = url;
        this.payload = payload;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Prints all four fields, payload included; a null field shows as the word null inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "GPCCDNUploaderResultV2{resourceId='" + resourceId + "', key='" + key + "', url='" + url
                + "', payload='" + payload + "'}";
    }
}
