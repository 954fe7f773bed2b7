/*
 * Pairs a server prefix with a timeout. It can be written to, and read back from, a JSON string
 * with "prefix" and "timeout" keys. Two instances are equal when both fields match, which lets a
 * pick read back from storage be found again in a list built separately.
 */
package com.garbelix.sdk.service.helper.prefixengine;

import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkInfo {
    private static final String TAG = LinkInfo.class.getSimpleName();
    /**
     * Marks a LinkInfo built without a timeout.
     */
    public static final long UNDEFINED_TIMEOUT = -1L;
    private String prefix;
    private long timeout;

    public LinkInfo(String prefix) {
        this.prefix = prefix;
        this.timeout = UNDEFINED_TIMEOUT;
    }

    public LinkInfo(String prefix, long timeout) {
        this.prefix = prefix;
        this.timeout = timeout;
    }

    public static LinkInfo createFromData(String data) {
        // Starts with an empty prefix, which is replaced when the parse succeeds.
        LinkInfo linkInfo = new LinkInfo("");
        try {
            JSONObject jsonObject = new JSONObject(data);
            linkInfo.setPrefix(jsonObject.getString("prefix"));
            // Both keys must be present and the timeout must read as a long. Otherwise the
            // JSONException is logged and null is returned; an empty or malformed string gives
            // null the same way.
            linkInfo.setTimeout(jsonObject.getLong("timeout"));
            return linkInfo;
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LinkInfo linkInfo = (LinkInfo) o;

        // prefix must not be null here, or this throws once the timeouts match.
        return timeout == linkInfo.timeout && prefix.equals(linkInfo.prefix);
    }

    public String getPrefix() {
        return prefix;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * The output is the form that createFromData reads back.
     */
    public String toPersistenceData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("prefix", this.prefix);
            jsonObject.put("timeout", this.timeout);
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "LinkInfo{" +
                "prefix='" + prefix + '\'' +
                ", timeout=" + timeout +
                '}';
    }
}
