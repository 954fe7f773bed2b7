package com.garbelix.sdk.eventcollection.internal.device;

import android.app.Activity;
import android.content.Context;

import com.garbelix.sdk.utils.common.SDKMetaUtil;
import com.garbelix.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event about the device: its name, its value, and whether it is due (asked with the value,
 * then updated once it was sent).
 */
public abstract class AbstractDeviceEvent {
    /**
     * Log tag only; the message is empty and the exception carries the detail.
     */
    private static final String TAG = "AbstractDeviceEvent";

    private final Context context;

    public AbstractDeviceEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The SDKs integrated in the app, as {"id", "version"} objects; empty when they cannot be told.
     */
    protected JSONArray sdksParts() {
        try {
            return SDKMetaUtil.getJson(SDKMetaUtil.getSDKMetas(context));
        } catch (JSONException e) {
            // A failure to build the array leaves the event with an empty SDK list instead of
            // failing the whole event.
            LogUtils.e(TAG, "", e);
            return new JSONArray();
        }
    }

    /**
     * Name under which this event's value is sent.
     */
    public abstract String eventName();

    public abstract boolean shouldGenerate(JSONObject event);

    public abstract void update(JSONObject event);

    /**
     * @param activity the Activity on screen, for its screen's sizes; null when there is none
     */
    public abstract JSONObject value(Activity activity);
}
