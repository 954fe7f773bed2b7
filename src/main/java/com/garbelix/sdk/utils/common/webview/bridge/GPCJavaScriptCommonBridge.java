/*
 * Exposes native screen and utility actions to web pages through a table of named handlers. Each
 * handler reads fields from the caller's JSON parameter and either drives the UI through
 * `behaviour` or calls a share, mail, web or dialog helper. Most handlers then answer the page
 * with a success or a "100400" failure through the supplied callback. The static
 * `get...ResponserJS` helpers go the other way, building scripts that native code pushes into the
 * page. Close-button handling is split in two: the page's call is parked in a static map, and
 * `sendCloseButtonDefaultBehaviourResponser` answers it later. `setBehaviour` must be called
 * before any UI-dependent handler runs.
 */
package com.garbelix.sdk.utils.common.webview.bridge;

import android.app.Activity;
import android.content.Context;

import com.garbelix.sdk.utils.common.dialog.BottomSheetWebDialog;
import com.garbelix.sdk.utils.common.webview.EmailUtils;
import com.garbelix.sdk.utils.common.webview.ShareUtils;
import com.garbelix.sdk.utils.common.webview.WebViewUtils;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptBridge;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptHandler;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptHandlerCallback;
import com.garbelix.sdk.utils.common.webview.core.bean.GPCBlockingResponser;
import com.garbelix.sdk.utils.common.webview.core.bean.GPCJavaScriptCaller;
import com.garbelix.sdk.utils.common.webview.core.bean.GPCJavaScriptResponser;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.share.OnShareResultListener;
import com.garbelix.util.LogUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 通用的JavaScript桥接类
 */
public class GPCJavaScriptCommonBridge extends GPCJavaScriptBaseBridge implements GPCJavaScriptBridge {

    /**
     * The string values of these keys are the handler names a page uses when it calls this bridge,
     * so renaming a value breaks existing pages. The constant names are free to change.
     */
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

    /**
     * The ripple-colour key below still lives in the "NavigationBar." namespace even though its
     * constant is grouped with the BridgeCore keys. Pages must use the value as written.
     */
    private static final String KEY_HANDLER_BRIDGE_CORE_OPEN_NATIVE_WEB = "BridgeCore.OpenNativeWeb";
    private static final String KEY_HANDLER_BRIDGE_CORE_SHARE = "BridgeCore.Share";
    private static final String KEY_HANDLER_BRIDGE_CORE_CLEAR_HISTORY = "BridgeCore.ClearHistory";
    private static final String KEY_HANDLER_BRIDGE_CORE_SET_RIPPLE_COLOR = "NavigationBar.SetRippleColor";
    private static final String KEY_HANDLER_SEND_MAIL = "BridgeCore.SendMail";
    private static final String KEY_HANDLER_BRIDGE_CORE_SHARE_IMAGE_URL = "BridgeCore.ShareImageURL";
    private static final String KEY_HANDLER_WEBVIEW_SHOW_ERROR_PAGE = "BridgeCore.ShowWebErrorPage";
    private static final String KEY_HANDLER_BRIDGE_CORE_OPEN_WEB_IN_APP = "BridgeCore.OpenWebInApp";
    private static final String KEY_HANDLER_KEYBOARD_DISPLAY_HEIGHT = "Keyboard.DisplayHeight";
    private static final String KEY_HANDLER_WEBVIEW_SCROLL_TO_TOP = "WebView.ScrollToTop";
    private static final String KEY_HANDLER_WEBVIEW_DID_DISAPPEAR = "WebView.DidDisappear";
    private static final String TAG = "GPCJavaScriptCommonBridge";
    /**
     * Target of all navigation-bar, history and error-page calls. While it is null, those handlers
     * fail by throwing inside their own try blocks.
     */
    protected GPCJavaScriptUIBehaviour behaviour;

    /**
     * Static, so every bridge instance shares it. Only one pending responser is kept per key; a
     * second CloseButtonDefaultBehaviour call, from any instance, replaces the first.
     */
    private static HashMap<String, GPCBlockingResponser> blockingResponser = new HashMap<>();

    /**
     * 用于复用 sdk 中 web 通信机制的构造函数。
     *
     * @param context Context对象
     */
    public GPCJavaScriptCommonBridge(Context context) {
        // Registration runs after `super(context)` returns, so the handlers can use the `context`
        // and `handlers` map the base class provides.
        super(context);
        initHandlers();
    }

    /**
     * Builds a script with no parameters under the DidDisappear key, for native code to run in the
     * page when the web view leaves the screen.
     */
    public static String getDidDisappearResponserJS() {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_WEBVIEW_DID_DISAPPEAR);
        return responser.toJs();
    }

    /**
     * The key is passed twice to the two-argument constructor, so the generated script carries the
     * GoBack name in both positions. Its result is what the GoBack handler receives.
     */
    public static String getGoBackResponserJS() {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_NAVIGATION_BAR_GO_BACK, KEY_HANDLER_NAVIGATION_BAR_GO_BACK);
        return responser.toJs();
    }

    /**
     * The height is sent as a string, not a number. For example, 320 becomes the parameter height
     * = "320" in the generated script.
     */
    public static String getKeyboardDisplayHeightResponserJS(int height) {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_KEYBOARD_DISPLAY_HEIGHT);
        responser.putParameter("height", String.valueOf(height));
        return responser.toJs();
    }

    /**
     * Builds a script with no parameters that asks the page to handle a scroll-to-top event coming
     * from native code.
     */
    public static String getScrollToTopResponserJS() {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_WEBVIEW_SCROLL_TO_TOP);
        return responser.toJs();
    }

    /**
     * 初始化Handlers的方法
     */
    private void initHandlers() {

        // GoBack never invokes the callback, so the page gets no reply. Every failure, including a
        // null `behaviour`, is only logged.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_GO_BACK, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    // `getJSONObject` throws when "error" is missing or is not an object. That
                    // exception lands in the catch block and nothing happens.
                    JSONObject errorParameter = parameter.getJSONObject("error");
                    int errorParameterInt = errorParameter.optInt("code");
                    // `optInt` returns 0 when "code" is missing. So {"error":{"code":1}} triggers
                    // `goBack()`, while {"error":{"code":0}} or {"error":{}} does nothing.
                    if (errorParameterInt != 0) {
                        behaviour.goBack();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                }
            }
        });

        // No immediate reply is sent here. The caller and callback are stored so that
        // `sendCloseButtonDefaultBehaviourResponser` can answer once the native close action
        // happens.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_CLOSE_BUTTON_DEFAULT_BEHAVIOUR, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    // The responser is parked before the parameter is read. So even if
                    // `setCloseButtonDefaultBehaviour` throws, a later close event still answers
                    // this call.
                    GPCBlockingResponser providerTemp = new GPCBlockingResponser();
                    providerTemp.createResponser(caller, callback);
                    blockingResponser.put(KEY_HANDLER_NAVIGATION_BAR_CLOSE_BUTTON_DEFAULT_BEHAVIOUR, providerTemp);
                    JSONObject parameter = caller.getParameter();
                    // `optBoolean` yields false when "enable" is absent or not a boolean, so a
                    // call with no parameter turns the default behaviour off.
                    boolean enable = parameter.optBoolean("enable");
                    behaviour.setCloseButtonDefaultBehaviour(enable);
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                }
            }
        });

        // Pattern shared by the handlers below: build a responser tied to the caller, do the work
        // in a try block, record success or "100400" plus the exception message, then always call
        // back once after the try/catch.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_CLOSE_VIEW, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    behaviour.closeView();
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                // The callback runs outside the try block, so the page gets exactly one reply
                // whether the action succeeded or threw.
                callback.onResponse(responser);
            }
        });

        handlers.put(KEY_HANDLER_NAVIGATION_BAR_SET_TITLE, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    // A missing "title" gives an empty string from `optString`, so the bar's title
                    // is set to "" rather than left unchanged.
                    String title = parameter.optString("title");
                    behaviour.setTitle(title);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // The colour string goes to `setTitleColor` unchanged. Parsing or rejecting its format
        // happens there, and any exception it throws becomes a "100400" reply.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_SET_TITLE_COLOR, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    String color = parameter.optString("color");
                    behaviour.setTitleColor(color);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });
        // Same flow as SetTitleColor, but the "color" value is routed to the navigation-bar
        // background.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BACKGROUND, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    String color = parameter.optString("color");
                    behaviour.setNavBarBackground(color);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // The parameter is named "isHidden", so true asks to hide the close button. An absent
        // value reads as false.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_CLOSE_BUTTON, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    // Uses the same "isHidden" convention as the back-button and home-page
                    // handlers further down.
                    boolean isHidden = parameter.optBoolean("isHidden");
                    behaviour.setNavBarCloseButton(isHidden);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // The "style" string is passed through as-is. Which values are accepted depends on the
        // behaviour implementation.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BUTTON_STYLE, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    String style = parameter.optString("style");
                    behaviour.setNavBarButtonStyle(style);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // Mirrors the close-button handler for the back button. An absent "isHidden" reads as
        // false.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BACK_BUTTON, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    boolean isHidden = parameter.optBoolean("isHidden");
                    behaviour.setNavBarBackButton(isHidden);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // An absent "isHidden" reads as false, as in the other hidden-flag handlers.
        handlers.put(KEY_HANDLER_NAVIGATION_BAR_SET_HOME_PAGE_HIDDEN, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    boolean isHidden = parameter.optBoolean("isHidden");
                    behaviour.setHomePageHidden(isHidden);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // Does not depend on `behaviour`, so it works even when `setBehaviour` was never called.
        // It opens the URL through the inherited context.
        handlers.put(KEY_HANDLER_BRIDGE_CORE_OPEN_NATIVE_WEB, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    JSONObject parameter = caller.getParameter();
                    // A missing "url" gives an empty string, which is still handed to `showURL`.
                    // Any exception from there becomes a "100400" reply.
                    String url = parameter.optString("url");
                    WebViewUtils.showURL(context, url);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });
        // Independent of `behaviour`. Absent fields arrive at `ShareUtils.share` as empty strings.
        // Success means only that the call returned, not that the user finished sharing.
        handlers.put(KEY_HANDLER_BRIDGE_CORE_SHARE, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    String title = caller.getParameter().optString("title");
                    String content = caller.getParameter().optString("content");
                    String imageURL = caller.getParameter().optString("imageURL");
                    ShareUtils.share(context, title, content, imageURL);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });
        // Clears the navigation history held by the UI behaviour. It needs `behaviour` like the
        // navigation-bar handlers.
        handlers.put(KEY_HANDLER_BRIDGE_CORE_CLEAR_HISTORY, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    behaviour.clearHistory();
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // Sets the ripple colour through `behaviour`. It is registered under the NavigationBar key
        // shown above, even though it sits among the BridgeCore handlers.
        handlers.put(KEY_HANDLER_BRIDGE_CORE_SET_RIPPLE_COLOR, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    JSONObject parameter = caller.getParameter();
                    String color = parameter.optString("color");
                    behaviour.setRippleColor(color);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // The page's "title" field becomes the mail subject. All fields default to empty strings
        // when absent.
        handlers.put(KEY_HANDLER_SEND_MAIL, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    String subject = caller.getParameter().optString("title");
                    String to = caller.getParameter().optString("to");
                    String content = caller.getParameter().optString("content");
                    caller.getParameter().optString("extra");
                    // Success is reported as soon as this call returns, before the user has chosen
                    // a mail app or sent anything.
                    EmailUtils.sendEmailWithAllApps(context, subject, to, content);
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // Shows the native error page through `behaviour` in place of the web content. It needs
        // `behaviour` like the other UI handlers.
        handlers.put(KEY_HANDLER_WEBVIEW_SHOW_ERROR_PAGE, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    if (behaviour == null) {
                        throw new Exception("behaviour is null");
                    }
                    behaviour.showWebErrorPage();
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            }
        });

        // Unlike the other handlers, this one hops to the UI thread before doing any work, since
        // Android views must be created on the main thread.
        handlers.put(KEY_HANDLER_BRIDGE_CORE_OPEN_WEB_IN_APP, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                // Copied to a local so the anonymous Runnable below can capture it.
                Context context = GPCJavaScriptCommonBridge.this.context;
                // When the bridge was built with a non-Activity context, this returns before a
                // responser exists, so the page receives no reply.
                if (!(context instanceof Activity)) {
                    return;
                }
                Activity activity = (Activity) context;
                // Both the responser and the callback are created and invoked inside the posted
                // Runnable, so the reply always arrives from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                        try {
                            String url = caller.getParameter().optString("url");
                            BottomSheetWebDialog bottomSheetWebDialog = new BottomSheetWebDialog(activity);
                            bottomSheetWebDialog.loadUrl(url);
                            bottomSheetWebDialog.show();
                            responser.setSuccessParameter();
                        } catch (Exception e) {
                            LogUtils.e(TAG, "handle: ", e);
                            responser.setFailedParameter("100400", e.getMessage());
                        }
                        // Runs once per posted Runnable, whether the dialog opened or threw.
                        callback.onResponse(responser);
                    }
                });
            }
        });

        // The reply here is asynchronous. The callback fires from the share listener instead of
        // right after the try block, so the handler returns before the page is answered.
        handlers.put(KEY_HANDLER_BRIDGE_CORE_SHARE_IMAGE_URL, new GPCJavaScriptHandler() {
            @Override
            public void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    String title = caller.getParameter().optString("title");
                    String imageURL = caller.getParameter().optString("imageURL");
                    // Only one reply path runs per call: either one listener method, or the catch
                    // block if `shareImage` throws before handing back.
                    ModulesManager.shareModule().shareImage(title, imageURL, new OnShareResultListener() {
                        @Override
                        public void onFailed(String message) {
                            LogUtils.d(TAG, "share failed:" + message);
                            // Failures reported by the share module use code "1", which lets the
                            // page tell them apart from the "100400" used for exceptions raised
                            // here.
                            responser.setFailedParameter("1", message);
                            callback.onResponse(responser);
                        }

                        @Override
                        public void onSuccess() {
                            LogUtils.d(TAG, "share success");
                            responser.setSuccessParameter();
                            callback.onResponse(responser);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle: ", e);
                    responser.setFailedParameter("100400", e.getMessage());
                    // The callback sits inside the catch block rather than after it, because on
                    // the normal path the listener answers instead.
                    callback.onResponse(responser);
                }
            }
        });
    }


    /**
     * Called by native code when the close action happens, to release the reply parked by the
     * CloseButtonDefaultBehaviour handler.
     */
    public static void sendCloseButtonDefaultBehaviourResponser() {
        GPCBlockingResponser blocking = blockingResponser.get(KEY_HANDLER_NAVIGATION_BAR_CLOSE_BUTTON_DEFAULT_BEHAVIOUR);
        // If no page has called CloseButtonDefaultBehaviour yet, there is nothing to answer, so
        // the method only logs.
        if (blocking == null) {
            LogUtils.e(TAG, "sendCloseButtonDefaultBehaviourResponser: blocking is null");
            return;
        }
        try {
            // The entry stays in the map afterwards, so a later call sends another success through
            // the same responser and callback.
            GPCJavaScriptResponser responser = blocking.getResponser();
            GPCJavaScriptHandlerCallback callback = blocking.getCallback();
            responser.setSuccessParameter();
            callback.onResponse(responser);
        } catch (Exception e) {
            LogUtils.e(TAG, "sendUploadMediaOnSelectedResponser: ", e);
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBridgeName() {
        // Name under which this bridge is presented to web pages. Changing it means pages must
        // address the new name.
        return "gpc_jsbridge_common";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBridgeVersion() {
        // Version string returned alongside the bridge name.
        return "2.0.0_2";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<String, GPCJavaScriptHandler> getRegister() {
        // Hands back the live map, not a copy, so handlers added or removed by a caller change
        // what this bridge dispatches.
        return this.handlers;
    }

    /**
     * Until this is called with a non-null value, every handler that checks `behaviour` logs an
     * error. The reply-sending ones also answer "100400".
     */
    public void setBehaviour(GPCJavaScriptUIBehaviour behaviour) {
        this.behaviour = behaviour;
    }

}
