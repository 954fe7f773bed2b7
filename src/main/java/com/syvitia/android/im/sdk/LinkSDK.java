package com.syvitia.android.im.sdk;

import android.app.Activity;
import android.util.Log;

import com.garbelix.operations.OperationsSDK;
import com.syvitia.android.im.sdk.callback.LinkSDKErrorCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Live support: the operations SDK's live chat, opened with the game's parameters as its payload.
 */
public class LinkSDK {
    /**
     * Used as the log tag for the bad-parameter warning.
     */
    private static final String TAG = "LinkSDK";

    /** The parameters are not a JSON object. */
    public static final int ERROR_BAD_PARAMS = 1;

    private static LinkSDK s_Instance;

    public static synchronized LinkSDK getInstance() {
        if (s_Instance == null) {
            s_Instance = new LinkSDK();
        }
        return s_Instance;
    }

    /**
     * Opens the live chat with the fields of the JSON object (each value as text) as its payload;
     * parameters that are not a JSON object are told to the callback.
     */
    public void openLiveChatService(Activity activity, LinkSDKErrorCallBack callback, String paramJson) {
        // The whole payload is built before anything opens, so a parse error partway through opens
        // no chat.
        Map<String, String> payload = new HashMap<>();
        try {
            JSONObject params = new JSONObject(paramJson);
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is passed as its text, so nested objects and arrays reach the chat as
                // their JSON text.
                payload.put(key, params.optString(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "openLiveChatService: bad params " + paramJson);
            // The callback is used only on this path, so it may be null when the parameters parse.
            callback.onGetError(ERROR_BAD_PARAMS, "params are not a JSON object");
            return;
        }
        OperationsSDK.sharedInstance().liveChat().showPanelWithPayload(activity, payload);
    }
}
