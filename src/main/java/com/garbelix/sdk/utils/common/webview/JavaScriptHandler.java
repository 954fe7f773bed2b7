package com.garbelix.sdk.utils.common.webview;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garbelix.sdk.utils.common.webview.bridge.GPCJavaScriptCommonBridge;
import com.garbelix.sdk.utils.common.webview.bridge.GPCJavaScriptUIBehaviour;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptCore;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptHandlerCallback;
import com.garbelix.sdk.utils.common.webview.core.bean.GPCJavaScriptCaller;
import com.garbelix.sdk.utils.common.webview.core.bean.GPCJavaScriptResponser;
import com.garbelix.sdk.utils.common.webview.core.impl.GPCJavaScriptCoreImpl;
import com.garbelix.util.LogUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JS interface of CommonWebViewLayout (object "gpc" in the page): JS calls come in as Base64
 * of URL-encoded JSON, go to the common bridge through the core, and the replies go back through
 * javascript:GPCJavaScriptBridge_NativeToJS(...).
 */
public class JavaScriptHandler {
    private static final String TAG = "JavaScriptHandler";
    /**
     * Handler name of the error reply sent when a call's data cannot be decoded or parsed.
     */
    private static final String BRIDGE_HANDLER_EXCEPTION_METHOD = "BridgeCore.JSCallNativeOnError";
    private static final String KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION = "BridgeCore.GetJSBridgeVersion";
    /**
     * Meta tag name that checkGPCBridgeMeta looks for in the page.
     */
    private static final String GPC_BRIDGE_V1 = "gpc_jsbridge_v1";

    private final GPCJavaScriptCore javaScriptCore;
    private final WebView webView;

    public JavaScriptHandler(Context context, WebView webView, GPCJavaScriptUIBehaviour behaviour) {
        this.webView = webView;
        // Each handler makes its own core, so each web view has its own bridge registrations.
        this.javaScriptCore = new GPCJavaScriptCoreImpl();
        GPCJavaScriptCommonBridge commonBridge = new GPCJavaScriptCommonBridge(context);
        commonBridge.setBehaviour(behaviour);
        javaScriptCore.registerJavaScriptBridge(commonBridge);
    }

    /**
     * Called by the page on the WebView's JS thread. The call is handled on the WebView's own
     * thread, because the handlers drive the view (title, buttons, history).
     */
    @JavascriptInterface
    public void GPCJavaScriptBridge_JSToNative(final String param) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.d(TAG, "GPCJavaScriptBridge_JSToNative:" + param);
                    // Unwrap in reverse of toJs: Base64 first, then URL decoding, then JSON.
                    byte[] decode = Base64.decode(param, Base64.NO_WRAP);
                    String decodeParam = URLDecoder.decode(new String(decode, StandardCharsets.UTF_8), "UTF-8");
                    LogUtils.d(TAG, "url decodeParam:" + decodeParam);
                    JSONObject jsonObject = new JSONObject(decodeParam);
                    GPCJavaScriptCaller caller = new GPCJavaScriptCaller();
                    // A missing "handler" key throws here and is answered with error 100001.
                    caller.setHandler(jsonObject.getString("handler"));
                    // isNull is true for both a missing key and an explicit JSON null, so either
                    // leaves the caller's empty parameter object.
                    if (!jsonObject.isNull("parameter")) {
                        // The parameter is parsed again from its string form, so it must be JSON
                        // object text. Anything else throws and gets the 100001 reply.
                        caller.setParameter(new JSONObject(jsonObject.getString("parameter")));
                    }
                    // With no responseHandler, the caller's stays null.
                    if (!jsonObject.isNull("responseHandler")) {
                        caller.setResponseHandler(jsonObject.getString("responseHandler"));
                    }
                    // Whatever thread the handler answers on, sendToJs posts the reply back to the
                    // view's thread.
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
     * A page that declares the meta tag "gpc_jsbridge_v1" is told the native bridges and their
     * versions at once (as the answer to BridgeCore.GetJSBridgeVersion), without having to ask.
     */
    public void checkGPCBridgeMeta() {
        // The script returns [name, content] of the first matching meta tag, or null when there is
        // none.
        String js = "(function() {var metas = document.getElementsByTagName('meta');for (var i = 0; i < metas.length; i++) {" +
                "    if (metas[i].getAttribute('name') === '" + GPC_BRIDGE_V1 + "') {" +
                "        return [metas[i].getAttribute('name'), metas[i].getAttribute('content')];" +
                "    }" +
                "}return null;})()";
        // The result comes back as JSON text, so an array arrives as "[...]" and is parsed below.
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtils.d(TAG, "checkGPCBridgeMeta: " + value);
                // evaluateJavascript gives the text "null" when the script returns null.
                if (value == null || value.equals("null")) {
                    return;
                }
                try {
                    JSONArray meta = new JSONArray(value);
                    LogUtils.i(TAG, "page declares " + meta.getString(0) + ": " + meta.optString(1));
                    // Bridge name to version, sent as the data of the reply.
                    Map<String, String> versions = javaScriptCore.getJavaScriptBridgeVersion();
                    GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION);
                    responser.putDataParameter(new JSONObject(versions));
                    responser.setSuccessParameter();
                    sendToJs(responser);
                } catch (Exception e) {
                    LogUtils.e(TAG, "checkGPCBridgeMeta: ", e);
                }
            }
        });
    }

    /**
     * Bridge names and versions in the form the core gives for request headers.
     */
    public Map<String, String> getJSBridgeInHeaders() {
        return javaScriptCore.getJavaScriptBridgeVersionInHeader();
    }

    public String getJSBridgeInQueries() {
        return javaScriptCore.getJavaScriptBridgeVersionInQueries();
    }

    public String getJSBridgeInUserAgent() {
        return javaScriptCore.getJavaScriptBridgeVersionInUserAgent();
    }

    /**
     * The JS object name this handler is reached by in the page.
     */
    public String getJSNameSpace() {
        return "gpc";
    }

    /**
     * Answers the page's pending NavigationBar.CloseButtonDefaultBehaviour call: the close button
     * was pressed and the page, not the view, decides what happens.
     */
    public void sendCloseButtonDefaultBehaviourResponser() {
        GPCJavaScriptCommonBridge.sendCloseButtonDefaultBehaviourResponser();
    }

    /**
     * Tells the page that the view is going away (WebView.DidDisappear).
     */
    public void onClose() {
        // The script is built now on the caller's thread; only its evaluation waits for the view's
        // thread.
        final String js = GPCJavaScriptCommonBridge.getDidDisappearResponserJS();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Sends the reply to the page on the WebView's thread.
     */
    private void sendToJs(GPCJavaScriptResponser responser) {
        LogUtils.d(TAG, "sendToJs:" + responser.getHandler());
        // The JS is built before posting, so the reply is sent as it stands at this moment.
        final String js = responser.toJs();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }
}
