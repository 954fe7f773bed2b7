package com.garbelix.operations.service.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part that was stored: the etag the server gave it, and its number in the file.
 */
public class UploadOnePartResult {

    private String etag;
    /**
     * Not read from the answer: 0 until the caller sets it with setPartNumber.
     */
    private int partNumber;

    /**
     * From the "data" of the answer, {"etag": "..."}; throws when it is not JSON or has no etag.
     */
    public static UploadOnePartResult create(String data) throws JSONException {
        UploadOnePartResult result = new UploadOnePartResult();
        // getString throws when etag is missing, unlike optString, so the caller gets a
        // JSONException.
        result.etag = new JSONObject(data).getString("etag");
        return result;
    }

    public String getEtag() {
        return etag;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }
}
