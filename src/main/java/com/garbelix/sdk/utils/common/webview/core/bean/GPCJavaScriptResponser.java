/*
 * Holds one native-to-JavaScript reply and turns it into a javascript: URL. A reply has a target
 * handler name, a JSON parameter object and an optional response handler. Callers fill the
 * parameter through the put and set methods, mark the outcome with setSuccessParameter or
 * setFailedParameter, and then call toJs to get the string to load into the web view. The put and
 * set methods all write into the same parameter object, so a later call with the same key replaces
 * the earlier value, and their JSON errors are logged rather than thrown.
 */
package com.garbelix.sdk.utils.common.webview.core.bean;

import android.text.TextUtils;
import android.util.Base64;

import com.garbelix.util.LogUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用结果存储的实体类
 * @ClassName GPCJavaScriptResponser
 */
public class GPCJavaScriptResponser {
    private static final String TAG = "GPCJavaScriptResponser";

    private String handler;
    /**
     * Starts as an empty object so the put methods work at once; setParameter may replace it with
     * another object or with null, which toJs checks for before adding it.
     */
    private JSONObject parameter = new JSONObject();
    private String responseHandler;

    /**
     * 单独的原路返回构造函数
     * @param caller GPCJavaScriptCaller
     */
    public GPCJavaScriptResponser(GPCJavaScriptCaller caller) {
        // Takes the caller's response handler as this reply's handler, so the answer is routed to
        // the callback the JavaScript call named rather than to the method that was called.
        this.handler = caller.getResponseHandler();
    }

    /**
     * 构造函数
     * @param handler
     */
    public GPCJavaScriptResponser(String handler) {
        this.handler = handler;
    }

    /**
     * 构造函数
     * @param handler         String
     * @param responseHandler String
     */
    public GPCJavaScriptResponser(String handler, String responseHandler) {
        this.handler = handler;
        this.responseHandler = responseHandler;
    }

    /**
     * 获取Handler
     * @return String
     */
    public String getHandler() {
        return this.handler;
    }

    public JSONObject getParameter() {
        return parameter;
    }

    public String getResponseHandler() {
        return responseHandler;
    }

    public void putDataParameter(JSONArray data) {
        try {
            // Stored under the fixed key data; a later call of either overload replaces it.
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
     * 添加param
     * @param key
     * @param value
     */
    public void putParameter(String key, boolean value) {
        try {
            parameter.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void putParameter(String key, float value) {
        try {
            // A NaN or infinite float makes JSONObject throw, so the key is then left unset and
            // only a log entry remains.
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

    public void putParameter(String key, String value) {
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

    public GPCJavaScriptResponser setFailedParameter(String code, String message) {
        // An empty underlying code means the underlyingErrorCode field is left out of the error
        // object.
        return setFailedParameter(code, "", message);
    }

    /**
     * 设置错误信息
     * @param code                错误码
     * @param underlyingErrorCode 底层错误码
     * @param message             错误描述
     */
    public GPCJavaScriptResponser setFailedParameter(String code, String underlyingErrorCode, String message) {
        try {
            JSONObject error = new JSONObject();
            // An empty or null code becomes 999; otherwise the string must parse as an int, for
            // example "100404" becomes 100404. A non-numeric code throws before error is stored,
            // so the reply keeps any earlier error entry and the failure is only logged.
            error.put("code", TextUtils.isEmpty(code) ? 999 : Integer.parseInt(code));
            error.put("message", message);
            if (!TextUtils.isEmpty(underlyingErrorCode)) {
                error.put("underlyingErrorCode", Integer.parseInt(underlyingErrorCode));
            }
            parameter.put("error", error);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return this;
    }

    /**
     * 设置Handler
     * @param handler
     */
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
     * 设置返回成功信息
     */
    public GPCJavaScriptResponser setSuccessParameter() {
        try {
            // Code 0 marks success and overwrites any error entry set before, including one from
            // setFailedParameter.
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

    public String toJs() {

        String js = "";
        try {
            JSONObject ret = new JSONObject();
            ret.put("handler", handler);
            if (parameter != null) {
                ret.put("parameter", parameter);
            }
            if (!TextUtils.isEmpty(responseHandler)) {
                ret.put("responseHandler", responseHandler);
            }
            String str = ret.toString();
            LogUtils.d(TAG, "NativeToJS:" + str);
            // URL-encoding first turns the JSON into ASCII (spaces become + and non-ASCII
            // characters become UTF-8 percent escapes). Base64 with NO_WRAP then yields one line
            // of letters, digits, +, / and = with no quotes, so it cannot end the single-quoted
            // argument below.
            String strUrlEncode = URLEncoder.encode(str, "UTF-8");
            LogUtils.d(TAG, "NativeToJS UrlEncode:" + strUrlEncode);

            str = Base64.encodeToString(strUrlEncode.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

            js = String.format(Locale.US, "javascript:GPCJavaScriptBridge_NativeToJS('%s')", str);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }

        // Empty string when any step failed, so callers get nothing to load rather than a partial
        // script.
        return js;
    }

}
