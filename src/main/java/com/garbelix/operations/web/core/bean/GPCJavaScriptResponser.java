/*
 * Builds the reply that native code sends to page script and serializes it into a call of
 * GPCJavaScriptBridge_NativeToJS. A reply holds a target handler name, a parameter JSON object,
 * and an optional responseHandler. The put methods and the success or failure setters fill in the
 * parameter object. toJs wraps these in one JSON object, URL-encodes it, Base64-encodes the
 * result, and places it in a script string. JSON errors in the setters are logged rather than
 * thrown, so a failed put just leaves the key unset.
 */
package com.garbelix.operations.web.core.bean;

import android.text.TextUtils;
import android.util.Base64;

import com.garbelix.operations.utils.LogUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPCJavaScriptResponser {
    private static final String TAG = "GPCJavaScriptResponser";
    private String handler;
    private JSONObject parameter;
    private String responseHandler;

    public GPCJavaScriptResponser(String handler) {
        this.handler = handler;
        this.parameter = new JSONObject();
    }

    /**
     * The reply is addressed to the caller's responseHandler, the name the page gave for receiving
     * this answer. This reply's own responseHandler stays null, so toJs leaves it out.
     */
    public GPCJavaScriptResponser(GPCJavaScriptCaller caller) {
        this.parameter = new JSONObject();
        this.handler = caller.getResponseHandler();
    }

    public GPCJavaScriptResponser(String handler, String responseHandler) {
        this.handler = handler;
        this.parameter = new JSONObject();
        this.responseHandler = responseHandler;
    }

    public String getHandler() {
        return handler;
    }

    public JSONObject getParameter() {
        return parameter;
    }

    public String getResponseHandler() {
        return responseHandler;
    }

    /**
     * Both data overloads store under the key "data", replacing any earlier data value.
     */
    public void putDataParameter(JSONArray data) {
        try {
            parameter.put("data", data);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putDataParameter(JSONObject data) {
        try {
            parameter.put("data", data);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The float is widened to double; NaN or infinite values make JSONObject.put throw, so the
     * error is logged and the key left unset.
     */
    public void putParameter(String key, float value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putParameter(String key, int value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putParameter(String key, long value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putParameter(String key, JSONArray value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putParameter(String key, JSONObject value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putParameter(String key, String value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putParameter(String key, boolean value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Writes an "error" object with an integer code, a message and an optional
     * underlyingErrorCode. An empty errorCode becomes 999, and "100404" becomes 100404. A
     * non-numeric code makes parseInt throw, which is caught, so no "error" key is written at all.
     */
    public GPCJavaScriptResponser setFailedParameter(String errorCode, String underlyingErrorCode, String errorMessage) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", TextUtils.isEmpty(errorCode) ? 999 : Integer.parseInt(errorCode));
            error.put("message", errorMessage);
            if (!TextUtils.isEmpty(underlyingErrorCode)) {
                error.put("underlyingErrorCode", Integer.parseInt(underlyingErrorCode));
            }
            parameter.put("error", error);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return this;
    }

    public GPCJavaScriptResponser setFailedParameter(String errorCode, String errorMessage) {
        return setFailedParameter(errorCode, "", errorMessage);
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public void setParameter(JSONObject parameter) {
        this.parameter = parameter;
    }

    public void setResponseHandler(String responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * Success is reported through the same "error" key with code 0, so the page checks one field
     * for either outcome.
     */
    public GPCJavaScriptResponser setSuccessParameter() {
        try {
            JSONObject error = new JSONObject();
            error.put("code", 0);
            error.put("message", "success");
            parameter.put("error", error);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return this;
    }

    public GPCJavaScriptResponser setSuccessParameter(String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", 0);
            error.put("message", message);
            parameter.put("error", error);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return this;
    }

    /**
     * Produces javascript:GPCJavaScriptBridge_NativeToJS('...'), or an empty string if encoding
     * fails. A null parameter and an empty responseHandler are both omitted.
     */
    public String toJs() {
        String result = "";
        try {
            JSONObject rootObject = new JSONObject();
            rootObject.put("handler", handler);
            if (parameter != null) {
                rootObject.put("parameter", parameter);
            }
            if (!TextUtils.isEmpty(responseHandler)) {
                rootObject.put("responseHandler", responseHandler);
            }
            String rawString = rootObject.toString();
            LogUtils.d(TAG, "NativeToJS:" + rawString);

            // URL encoding comes before Base64, the reverse of the decode order in
            // GPCJavaScriptBridge_JSToNative; for example {"handler":"h"} becomes
            // %7B%22handler%22%3A%22h%22%7D before Base64.
            String urlEncode = URLEncoder.encode(rawString, "UTF-8");
            LogUtils.d(TAG, "NativeToJS UrlEncode:" + urlEncode);
            byte[] encode = Base64.encode(urlEncode.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            String base64Str = new String(encode, StandardCharsets.UTF_8);
            // Base64 output has no quotes or backslashes, and NO_WRAP adds no line breaks, so it
            // fits inside the single-quoted literal unescaped.
            result = String.format(Locale.US, "javascript:GPCJavaScriptBridge_NativeToJS('%s')", base64Str);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return result;
    }
}
