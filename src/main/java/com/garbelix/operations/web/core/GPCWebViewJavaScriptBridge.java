/*
 * Connects a WebView page to native handlers in both directions. Page script calls
 * GPCJavaScriptBridge_JSToNative with an encoded JSON message. The bridge unwraps it into a
 * GPCJavaScriptCaller and hands it to a GPCJavaScriptCoreImpl for dispatch. Every reply comes back
 * through sendToJs, which runs the responder's script on the WebView. existMeta separately runs a
 * script that reads one meta tag. The webView field is shared by all these paths; onDestroy sets
 * it to null, after which each entry point logs and returns.
 */
package com.garbelix.operations.web.core;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garbelix.operations.utils.ExcutorUtils;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.operations.web.core.api.GPCJavaScriptCore;
import com.garbelix.operations.web.core.api.GPCJavaScriptHandlerCallback;
import com.garbelix.operations.web.core.bean.GPCJavaScriptCaller;
import com.garbelix.operations.web.core.bean.GPCJavaScriptResponser;
import com.garbelix.operations.web.core.impl.GPCJavaScriptCoreImpl;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GPCWebViewJavaScriptBridge {
    /**
     * Handler name for replies to messages that cannot be decoded or parsed, since the page's
     * responseHandler may not be known at that point.
     */
    private static final String BRIDGE_HANDLER_EXCEPTION_METHOD = "BridgeCore.JSCallNativeOnError";
    public static final String GPC_BRIDGE_V1 = "gpc_jsbridge_v1";
    private static final String TAG = "GPCWebViewJavaScriptBridge";
    /**
     * Holds the bridge registry; bridges are registered through getJavaScriptCore, and onDestroy
     * empties it.
     */
    private final GPCJavaScriptCore javaScriptCore;
    WebView webView;

    public GPCWebViewJavaScriptBridge(WebView webView) {
        this.webView = webView;
        this.javaScriptCore = new GPCJavaScriptCoreImpl();
    }

    /**
     * Entry point exposed to page script. param must be Base64 (no line wraps) of a URL-encoded
     * UTF-8 JSON string with a required "handler" and optional "parameter" and "responseHandler".
     * This is the reverse of what GPCJavaScriptResponser.toJs produces.
     */
    @JavascriptInterface
    public void GPCJavaScriptBridge_JSToNative(final String param) {
        if (webView == null) {
            LogUtils.e(TAG, "GPCJavaScriptBridge_JSToNative webView is null");
            return;
        }
        // Decoding and dispatch run in a Runnable given to ExcutorUtils.execute, and the reply
        // reaches the WebView only through sendToJs.
        ExcutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.d(TAG, "GPCJavaScriptBridge_JSToNative:" + param);
                    byte[] decode = Base64.decode(param, Base64.NO_WRAP);
                    String decodeParam = new String(decode, StandardCharsets.UTF_8);
                    LogUtils.d(TAG, "decodeParam:" + decodeParam);
                    decodeParam = URLDecoder.decode(decodeParam, "UTF-8");
                    LogUtils.d(TAG, "url decodeParam:" + decodeParam);
                    JSONObject jsonObject = new JSONObject(decodeParam);
                    GPCJavaScriptCaller caller = new GPCJavaScriptCaller();
                    // getString throws when "handler" is absent, so such a message ends in the
                    // catch below with error 100001.
                    caller.setHandler(jsonObject.getString("handler"));
                    LogUtils.d(TAG, "handler:" + caller.getHandler());
                    // 如果可以获取到参数
                    if (!jsonObject.isNull("parameter")) {
                        // The value is re-parsed from its text as a JSON object, so a parameter
                        // that is not an object throws and also yields 100001.
                        caller.setParameter(new JSONObject(jsonObject.getString("parameter")));
                        LogUtils.d(TAG, "parameter:" + caller.getParameter().toString());
                    }
                    if (!jsonObject.isNull("responseHandler")) {
                        caller.setResponseHandler(jsonObject.getString("responseHandler"));
                        LogUtils.d(TAG, "responseHandler:" + caller.getResponseHandler());
                    }

                    javaScriptCore.call(caller, new GPCJavaScriptHandlerCallback() {
                        @Override
                        public void onResponse(GPCJavaScriptResponser responser) {
                            sendToJs(responser);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "js_parse_data_error", e);
                    GPCJavaScriptResponser responser = new GPCJavaScriptResponser(BRIDGE_HANDLER_EXCEPTION_METHOD);
                    // 100001: js_parse_data_error
                    responser.setFailedParameter("100001", e.getMessage());
                    sendToJs(responser);
                }
            }
        });
    }

    /**
     * Finds the first meta tag whose name attribute equals name and passes [name, content] to
     * callback. It passes null when nothing matches or the result cannot be parsed. When webView
     * is null the callback is never invoked.
     */
    public void existMeta(String name, final MetaTagValueCallback callback) {
        if (webView == null) {
            LogUtils.e(TAG, "existMeta webView is null");
            return;
        }
        // Backslashes are escaped before single quotes so the name stays inside the single-quoted
        // literal; escaping quotes first would double the backslashes just added.
        String js = "(function() {var metas = document.getElementsByTagName('meta');for (var i = 0; i < metas.length; i++) {" +
                "    if (metas[i].getAttribute('name') === '" + name.replace("\\", "\\\\").replace("'", "\\'") + "') {" +
                "        return [metas[i].getAttribute('name'), metas[i].getAttribute('content')];" +
                "    }" +
                "}return null;})()";
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtils.d(TAG, "getMetaInfo: " + value);
                // evaluateJavascript returns the JSON text of the script result, so a script null
                // arrives as the string "null" and a match as text like
                // ["viewport","width=device-width"].
                if (value == null || value.equals("null")) {
                    callback.onReceivedValue(null);
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(value);
                    String[] result = new String[2];
                    result[0] = jsonArray.getString(0);
                    result[1] = jsonArray.getString(1);
                    callback.onReceivedValue(result);
                } catch (Exception e) {
                    LogUtils.e(TAG, "getMetaInfo: ", e);
                    callback.onReceivedValue(null);
                }
            }
        });
    }

    public GPCJavaScriptCore getJavaScriptCore() {
        return javaScriptCore;
    }

    public String getNameSpace() {
        return "gpc";
    }

    public void onDestroy() {
        // remove all bridges
        javaScriptCore.removeAllJavaScriptBridge();
        webView = null;
    }

    /**
     * The script is built on the calling thread and evaluated through webView.post because
     * evaluateJavascript must run on the UI thread.
     */
    public void sendToJs(GPCJavaScriptResponser responser) {
        if (webView == null) {
            LogUtils.e(TAG, "sendToJs webView is null");
            return;
        }
        LogUtils.d(TAG, "sendToJs:" + responser.getHandler());
        final String js = responser.toJs();
        LogUtils.d(TAG, "call js:" + js);
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because onDestroy may clear webView between posting and running.
                if (webView == null) {
                    LogUtils.e(TAG, "sendToJs webView is null");
                    return;
                }
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public interface MetaTagValueCallback {
        void onReceivedValue(String[] result);
    }
}
