/*
 * Defines the "sdk.device.detailed" event, which passes its send decision and post-send
 * bookkeeping to an injected EventGenerativeRule. Its payload is the JSON from JECHelper plus the
 * integrated SDK list added as a string.
 */
package com.garbelix.sdk.eventcollection.internal.device;

import android.app.Activity;
import android.content.Context;

import com.garbelix.sdk.jarvis.helper.JECHelper;
import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * sdk.device 设备信息SDK相关的埋点
 */

public class SDKDeviveDetailedEvent extends AbstractDeviceEvent {

    private static final String TAG = "SDKDeviveDetailedEvent";
    public static final String EVENT_NAME = "sdk.device.detailed";

    /**
     * Holds the rule that shouldGenerate and update forward to, such as GeneralGenerativeRule.
     */
    protected EventGenerativeRule generativeRule;

    public SDKDeviveDetailedEvent(Context context, EventGenerativeRule generativeRule) {
        super(context);
        LogUtils.d(TAG, eventName() + "");
        this.generativeRule = generativeRule;
    }

    @Override
    public String eventName() {
        return EVENT_NAME;
    }

    @Override
    public boolean shouldGenerate(JSONObject event) {
        return generativeRule.shouldGenerate(event);
    }

    @Override
    public void update(JSONObject event) {
        generativeRule.generated(event);
    }

    @Override
    public JSONObject value(Activity context) {
        JSONObject jsonObject = JECHelper.value(getContext(), context);
        try {
            // The list is stored as its toString text, not as a JSON array; if the put fails, the
            // JSON is still returned without this field.
            jsonObject.put("app_sdks_integrated", sdksParts().toString());
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        return jsonObject;
    }
}
