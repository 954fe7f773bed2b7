package com.garbelix.operations.base;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garbelix.operations.utils.LogUtils;
import com.garbelix.operations.web.bridge.GPCJavaScriptUIBehaviour;
import com.garbelix.operations.web.core.GPCWebViewJavaScriptBridge;
import com.garbelix.operations.web.core.api.GPCJavaScriptBridge;
import com.garbelix.operations.web.core.api.GPCJavaScriptHandler;
import com.garbelix.operations.web.core.api.GPCJavaScriptHandlerCallback;
import com.garbelix.operations.web.core.bean.GPCJavaScriptCaller;
import com.garbelix.operations.web.core.bean.GPCJavaScriptResponser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The JS interface of the web Activity (object "gpc" in the page). Calls come in through
 * GPCWebViewJavaScriptBridge (on its pool thread) and go to this handler's bridge, which drives
 * the Activity through GPCJavaScriptUIBehaviour; events of the Activity go to the page as
 * GPCJavaScriptBridge_NativeToJS calls.
 */
public class JavaScriptHandlerImpl {
    private static final String TAG = "JavaScriptHandlerImpl";

    private static final String KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION = "BridgeCore.GetJSBridgeVersion";
    private static final String KEY_HANDLER_NAVIGATION_BAR_GO_BACK = "NavigationBar.GoBack";
    private static final String KEY_HANDLER_NAVIGATION_BAR_CLOSE_BUTTON_DEFAULT_BEHAVIOUR = "NavigationBar.CloseButtonDefaultBehaviour";
    private static final String KEY_HANDLER_NAVIGATION_BAR_CLOSE_VIEW = "NavigationBar.CloseView";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_TITLE = "NavigationBar.SetTitle";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_TITLE_COLOR = "NavigationBar.SetTitleColor";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BACKGROUND = "NavigationBar.SetNavBarBackGround";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_CLOSE_BUTTON = "NavigationBar.SetNavBarCloseButton";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BUTTON_STYLE = "NavigationBar.SetNavBarButtonStyle";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BACK_BUTTON = "NavigationBar.SetNavBarBackButton";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_HOME_PAGE_HIDDEN = "NavigationBar.SetHomePageHidden";
    private static final String KEY_HANDLER_NAVIGATION_BAR_SET_RIPPLE_COLOR = "NavigationBar.SetRippleColor";
    private static final String KEY_HANDLER_BRIDGE_CORE_CLEAR_HISTORY = "BridgeCore.ClearHistory";
    private static final String KEY_HANDLER_WEBVIEW_SHOW_ERROR_PAGE = "BridgeCore.ShowWebErrorPage";
    private static final String KEY_HANDLER_WEB_APP_OPEN = "WebApp.OpenWebApp";
    private static final String KEY_HANDLER_WEB_APP_TURN_TO = "WebApp.TurnTo";
    private static final String KEY_HANDLER_WEB_APP_UPDATE_UNREAD_COUNT = "WebApp.UpdateUnreadCount";
    private static final String KEY_HANDLER_WEB_APP_DID_RECEIVE_REMOTE_NOTIFICATION = "WebApp.DidReceiveRemoteNotification";
    private static final String KEY_HANDLER_KEYBOARD_DISPLAY_HEIGHT = "Keyboard.DisplayHeight";
    private static final String KEY_HANDLER_WEBVIEW_SCROLL_TO_TOP = "WebView.ScrollToTop";
    private static final String KEY_HANDLER_WEBVIEW_DID_DISAPPEAR = "WebView.DidDisappear";

    private final Activity activity;
    private final String appName;
    private final GPCJavaScriptUIBehaviour behaviour;
    private final GPCWebViewJavaScriptBridge bridge;
    /** The page's pending CloseButtonDefaultBehaviour call, answered when the close button is pressed. */
    private GPCJavaScriptCaller closeButtonCaller;
    private GPCJavaScriptHandlerCallback closeButtonCallback;

    public JavaScriptHandlerImpl(Activity activity, WebView webView, String appName, GPCJavaScriptUIBehaviour behaviour) {
        this.activity = activity;
        this.appName = appName;
        this.behaviour = behaviour;
        this.bridge = new GPCWebViewJavaScriptBridge(webView);
        bridge.getJavaScriptCore().registerJavaScriptBridge(new WebAppBridge());
    }

    @JavascriptInterface
    public void GPCJavaScriptBridge_JSToNative(String param) {
        bridge.GPCJavaScriptBridge_JSToNative(param);
    }

    public Map<String, String> getJSBridgeInHeaders() {
        Map<String, String> headers = bridge.getJavaScriptCore().getJavaScriptBridgeVersionInHeader();
        return headers == null ? new HashMap<String, String>() : headers;
    }

    public String getJSBridgeInQueries() {
        return bridge.getJavaScriptCore().getJavaScriptBridgeVersionInQueries();
    }

    public String getJSBridgeInUserAgent() {
        return bridge.getJavaScriptCore().getJavaScriptBridgeVersionInUserAgent();
    }

    public String getJSNameSpace() {
        return bridge.getNameSpace();
    }

    /**
     * A page that declares the meta tag "gpc_jsbridge_v1" is told the native bridges and their
     * versions at once, as the answer to BridgeCore.GetJSBridgeVersion.
     */
    public void checkGPCBridgeMeta() {
        bridge.existMeta(GPCWebViewJavaScriptBridge.GPC_BRIDGE_V1, new GPCWebViewJavaScriptBridge.MetaTagValueCallback() {
            @Override
            public void onReceivedValue(String[] result) {
                if (result == null) {
                    return;
                }
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION);
                responser.putDataParameter(new JSONObject(bridge.getJavaScriptCore().getJavaScriptBridgeVersion()));
                responser.setSuccessParameter();
                bridge.sendToJs(responser);
            }
        });
    }

    /**
     * Tells the page the height the keyboard takes (0 when it is hidden).
     */
    public void onKeyboardVisible(boolean isVisible, int keyboardHeight) {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_KEYBOARD_DISPLAY_HEIGHT);
        responser.putParameter("height", String.valueOf(isVisible ? keyboardHeight : 0));
        bridge.sendToJs(responser);
    }

    /**
     * Answers the page's pending CloseButtonDefaultBehaviour call: the close button was pressed
     * and the page decides what happens.
     */
    public void sendCloseButtonDefaultBehaviourResponser() {
        if (closeButtonCaller == null) {
            LogUtils.e(TAG, "sendCloseButtonDefaultBehaviourResponser: no pending call");
            return;
        }
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(closeButtonCaller);
        responser.setSuccessParameter();
        closeButtonCallback.onResponse(responser);
        closeButtonCaller = null;
        closeButtonCallback = null;
    }

    /**
     * A push for this web app: its payload goes to the page.
     */
    public void didReceivedRemoteNotification(String payload) {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_WEB_APP_DID_RECEIVE_REMOTE_NOTIFICATION);
        responser.putParameter("payload", payload);
        bridge.sendToJs(responser);
    }

    /**
     * Asks the page to go back; the page answers NavigationBar.GoBack with a non-zero error code
     * when it has nothing to go back to, and the Activity then goes back itself.
     */
    public void goBack() {
        bridge.sendToJs(new GPCJavaScriptResponser(KEY_HANDLER_NAVIGATION_BAR_GO_BACK, KEY_HANDLER_NAVIGATION_BAR_GO_BACK));
    }

    public void disappear() {
        bridge.sendToJs(new GPCJavaScriptResponser(KEY_HANDLER_WEBVIEW_DID_DISAPPEAR));
    }

    public void scrollToTop() {
        bridge.sendToJs(new GPCJavaScriptResponser(KEY_HANDLER_WEBVIEW_SCROLL_TO_TOP));
    }

    /**
     * The media picker is not part of this build yet: the page is not answered.
     */
    public void openImagePicker(int requestCode, String identifier, String uploadToken, long maxSizeInBytes) {
        LogUtils.w(TAG, "openImagePicker: no picker, " + identifier);
    }

    public void openMediaPicker(int requestCode, String identifier, String maxDuration, String uploadToken, long maxSizeInBytes) {
        LogUtils.w(TAG, "openMediaPicker: no picker, " + identifier);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.d(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
    }

    public void onDestroy() {
        bridge.onDestroy();
    }

    private interface Action {
        void run(JSONObject parameter) throws Exception;
    }

    /**
     * The handlers of the web app pages, named as the page calls them.
     */
    private class WebAppBridge implements GPCJavaScriptBridge {
        private final HashMap<String, GPCJavaScriptHandler> handlers = new HashMap<>();

        WebAppBridge() {
            put(KEY_HANDLER_NAVIGATION_BAR_CLOSE_VIEW, p -> behaviour.closeView());
            put(KEY_HANDLER_NAVIGATION_BAR_SET_TITLE, p -> behaviour.setTitle(p.optString("title")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_TITLE_COLOR, p -> behaviour.setTitleColor(p.optString("color")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BACKGROUND, p -> behaviour.setNavBarBackground(p.optString("color")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_CLOSE_BUTTON, p -> behaviour.setNavBarCloseButton(p.optBoolean("isHidden")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BUTTON_STYLE, p -> {
                final String style = p.optString("style");
                activity.runOnUiThread(() -> behaviour.setNavBarButtonStyle(style));
            });
            put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BACK_BUTTON, p -> behaviour.setNavBarBackButton(p.optBoolean("isHidden")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_HOME_PAGE_HIDDEN, p -> behaviour.setHomePageHidden(p.optBoolean("isHidden")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_RIPPLE_COLOR, p -> behaviour.setRippleColor(p.optString("color")));
            put(KEY_HANDLER_BRIDGE_CORE_CLEAR_HISTORY, p -> behaviour.clearHistory());
            put(KEY_HANDLER_WEBVIEW_SHOW_ERROR_PAGE, p -> behaviour.showWebErrorPage());
            put(KEY_HANDLER_WEB_APP_OPEN, p -> {
                final String webAppId = p.optString("webAppId");
                final String path = p.optString("path");
                final int closeButtonVisible = p.optInt("closeButtonVisible", 1);
                activity.runOnUiThread(() -> behaviour.openWebApp(webAppId, path, closeButtonVisible));
            });
            put(KEY_HANDLER_WEB_APP_TURN_TO, p -> {
                final String type = p.optString("type");
                final int closeButtonVisible = p.optInt("closeButtonVisible", 1);
                activity.runOnUiThread(() -> behaviour.turnTo(type, closeButtonVisible));
            });
            put(KEY_HANDLER_WEB_APP_UPDATE_UNREAD_COUNT, p -> behaviour.updateUnreadCount(p.optInt("count")));

            // The page answers a GoBack it was sent; a non-zero code means it could not go back.
            handlers.put(KEY_HANDLER_NAVIGATION_BAR_GO_BACK, (caller, callback) -> {
                JSONObject error = caller.getParameter().optJSONObject("error");
                if (error != null && error.optInt("code") != 0) {
                    behaviour.goBack();
                }
            });
            // Answered only when the close button is pressed (sendCloseButtonDefaultBehaviourResponser).
            handlers.put(KEY_HANDLER_NAVIGATION_BAR_CLOSE_BUTTON_DEFAULT_BEHAVIOUR, (caller, callback) -> {
                boolean enable = caller.getParameter().optBoolean("enable");
                if (enable) {
                    closeButtonCaller = caller;
                    closeButtonCallback = callback;
                }
                behaviour.setCloseButtonDefaultBehaviour(enable);
            });
        }

        /**
         * A handler that runs the action and answers success, or 100400 with the message when
         * the action throws.
         */
        private void put(String name, final Action action) {
            handlers.put(name, (caller, callback) -> {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    action.run(caller.getParameter());
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle " + caller.getHandler() + ": ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            });
        }

        @Override
        public String getBridgeName() {
            return "gpc_jsbridge_" + appName;
        }

        @Override
        public String getBridgeVersion() {
            return "1.0.0";
        }

        @Override
        public HashMap<String, GPCJavaScriptHandler> getRegister() {
            return handlers;
        }
    }
}
