/*
 * Connects one web app page with the Activity that hosts it, in both directions. Page calls arrive
 * as strings at the JS interface method and are looked up by name in WebAppBridge's table. Most
 * handlers drive GPCJavaScriptUIBehaviour and answer at once, while the close-button handler parks
 * its caller until the button is pressed. Native events are built as GPCJavaScriptResponser
 * objects and pushed with sendToJs. Two pieces of state span calls: the parked close-button call,
 * and the upload requests kept under picker request codes. The Activity has to forward
 * onActivityResult so that picks get uploaded, and onDestroy so that the bridge is released.
 */
package com.garbelix.operations.base;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.selector.PhotoSelectorImplActivity;
import com.garbelix.operations.service.UploadResourceService;
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.operations.web.bridge.GPCJavaScriptUIBehaviour;
import com.garbelix.operations.web.core.GPCWebViewJavaScriptBridge;
import com.garbelix.operations.web.core.api.GPCJavaScriptBridge;
import com.garbelix.operations.web.core.api.GPCJavaScriptHandler;
import com.garbelix.operations.web.core.api.GPCJavaScriptHandlerCallback;
import com.garbelix.operations.web.core.bean.GPCJavaScriptCaller;
import com.garbelix.operations.web.core.bean.GPCJavaScriptResponser;
import com.garbelix.photoselector.model.PhotoModel;
import com.garbelix.tsh.pay.bean.GPCProduct;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JS interface of the web Activity (object "gpc" in the page). Calls come in through
 * GPCWebViewJavaScriptBridge (on its pool thread) and go to this handler's bridge, which drives
 * the Activity through GPCJavaScriptUIBehaviour; events of the Activity go to the page as
 * GPCJavaScriptBridge_NativeToJS calls.
 */
public class JavaScriptHandlerImpl {
    private static final String TAG = "JavaScriptHandlerImpl";

    /**
     * Handler names shared with the page. The same string is both the lookup key for incoming
     * calls and the target of outgoing events, so renaming one changes what the page must send or
     * listen for.
     */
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
    private static final String KEY_HANDLER_UPLOAD_MEDIA_PICKUP_MEDIA = "UploadMedia.PickupMedia";
    private static final String KEY_HANDLER_UPLOAD_MEDIA_ON_UPLOADED = "UploadMedia.OnUploaded";
    /**
     * QueryProducts and Repay come in from the page. OnQueryProducts and OnRepaymentEvent go out
     * to it as separate events rather than as answers to those calls.
     */
    private static final String KEY_HANDLER_REPAYMENT_QUERY_PRODUCTS = "Repayment.QueryProducts";
    private static final String KEY_HANDLER_REPAYMENT_REPAY = "Repayment.Repay";
    private static final String KEY_HANDLER_REPAYMENT_ON_QUERY_PRODUCTS = "Repayment.OnQueryProducts";
    private static final String KEY_HANDLER_REPAYMENT_ON_REPAYMENT_EVENT = "Repayment.OnRepaymentEvent";
    /** A picked file larger than the page allows. */
    private static final String ERROR_FILE_TOO_LARGE = "100413";
    /**
     * The first request code handed out for picks; nextRequestCode counts up from it. Any Activity
     * result under one of these codes is looked up in uploadRequests.
     */
    private static final int REQUEST_CODE_PICKUP_MEDIA = 0x4e00;

    private final Activity activity;
    private final String appName;
    private final GPCJavaScriptUIBehaviour behaviour;
    /**
     * Built around the WebView for this handler alone. It holds the handler registry and the send
     * path, and is released in onDestroy.
     */
    private final GPCWebViewJavaScriptBridge bridge;
    /** The page's pending CloseButtonDefaultBehaviour call, answered when the close button is pressed. */
    private GPCJavaScriptCaller closeButtonCaller;
    /**
     * Set and cleared together with closeButtonCaller. A later CloseButtonDefaultBehaviour call
     * with enable true replaces the earlier pair, which then never gets an answer.
     */
    private GPCJavaScriptHandlerCallback closeButtonCallback;
    /** Each pick gets its own request code, under which the page's upload request is kept. */
    private int nextRequestCode = REQUEST_CODE_PICKUP_MEDIA;
    /**
     * An entry is added by openPicker and removed in onActivityResult whatever the result, so each
     * code yields at most one batch of uploads.
     */
    private final Map<Integer, UploadRequest> uploadRequests = new HashMap<>();

    /**
     * WebAppBridge is registered as soon as the bridge exists, so the handler table is in place
     * before the page can call in. appName is read later, by getBridgeName.
     */
    public JavaScriptHandlerImpl(Activity activity, WebView webView, String appName, GPCJavaScriptUIBehaviour behaviour) {
        this.activity = activity;
        this.appName = appName;
        this.behaviour = behaviour;
        this.bridge = new GPCWebViewJavaScriptBridge(webView);
        bridge.getJavaScriptCore().registerJavaScriptBridge(new WebAppBridge());
    }

    @JavascriptInterface
    public void GPCJavaScriptBridge_JSToNative(String param) {
        // The raw call string goes to the bridge unchanged; this method does no parsing of its
        // own.
        bridge.GPCJavaScriptBridge_JSToNative(param);
    }

    public Map<String, String> getJSBridgeInHeaders() {
        Map<String, String> headers = bridge.getJavaScriptCore().getJavaScriptBridgeVersionInHeader();
        // Never returns null: a missing header map becomes an empty HashMap, so callers can
        // iterate it without a check.
        return headers == null ? new HashMap<String, String>() : headers;
    }

    public String getJSBridgeInQueries() {
        // Passed through exactly as the core returns it.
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
                // A null result sends nothing. Any non-null array, even an empty one, triggers the
                // answer.
                if (result == null) {
                    return;
                }
                // Goes out unprompted, as a GetJSBridgeVersion response. Its data object is the
                // core's version map, and it is marked as success.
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
        // The height is sent as a string. Example: visible with 840 gives "840"; hidden gives "0"
        // whatever keyboardHeight holds.
        responser.putParameter("height", String.valueOf(isVisible ? keyboardHeight : 0));
        bridge.sendToJs(responser);
    }

    /**
     * Answers the page's pending CloseButtonDefaultBehaviour call: the close button was pressed
     * and the page decides what happens.
     */
    public void sendCloseButtonDefaultBehaviourResponser() {
        // This is reached when the page never enabled the default behaviour, or when its call was
        // already answered by an earlier press.
        if (closeButtonCaller == null) {
            LogUtils.e(TAG, "sendCloseButtonDefaultBehaviourResponser: no pending call");
            return;
        }
        // The response is built from the stored caller so that the page can match it to its
        // original call. Both fields are cleared afterwards, so a second press only logs until the
        // page registers again.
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
        // The payload is added as a plain string without parsing, so the page gets exactly the
        // text it was given.
        responser.putParameter("payload", payload);
        bridge.sendToJs(responser);
    }

    /**
     * Asks the page to go back; the page answers NavigationBar.GoBack with a non-zero error code
     * when it has nothing to go back to, and the Activity then goes back itself.
     */
    public void goBack() {
        // The page's reply comes back under the same name and is handled by the GoBack entry in
        // WebAppBridge, not by a callback here.
        bridge.sendToJs(new GPCJavaScriptResponser(KEY_HANDLER_NAVIGATION_BAR_GO_BACK, KEY_HANDLER_NAVIGATION_BAR_GO_BACK));
    }

    public void disappear() {
        // An event with no parameters; the page gets only the event name.
        bridge.sendToJs(new GPCJavaScriptResponser(KEY_HANDLER_WEBVIEW_DID_DISAPPEAR));
    }

    public void scrollToTop() {
        bridge.sendToJs(new GPCJavaScriptResponser(KEY_HANDLER_WEBVIEW_SCROLL_TO_TOP));
    }

    /**
     * Opens the picker for images ("0") and keeps the page's upload request under requestCode.
     */
    public void openImagePicker(int requestCode, String identifier, String uploadToken, long maxSizeInBytes) {
        openPicker("0", requestCode, identifier, uploadToken, maxSizeInBytes);
    }

    /**
     * Opens the picker for images and videos ("1"); the picker has no duration limit.
     */
    public void openMediaPicker(int requestCode, String identifier, String maxDuration, String uploadToken, long maxSizeInBytes) {
        openPicker("1", requestCode, identifier, uploadToken, maxSizeInBytes);
    }

    private void openPicker(String type, int requestCode, String identifier, String uploadToken, long maxSizeInBytes) {
        // Stored before the picker starts so that the result, which comes back under the same
        // requestCode, can find its identifier, token and size limit. Reusing a code replaces an
        // older request that was never answered.
        uploadRequests.put(requestCode, new UploadRequest(identifier, uploadToken, maxSizeInBytes));
        // The "type" extra tells PhotoSelectorImplActivity what to offer. The result reaches this
        // class only if the Activity passes its onActivityResult on.
        activity.startActivityForResult(new Intent(activity, PhotoSelectorImplActivity.class).putExtra("type", type), requestCode);
    }

    /**
     * The files chosen for a pick are uploaded one by one; the page is told of each as
     * UploadMedia.OnUploaded (its URL, or why not). A file over the page's limit (0: none) is not
     * uploaded. Nothing is told when the pick was cancelled.
     */
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // The request is removed before the result is checked, so a cancelled or empty result also
        // discards it. Codes this handler never issued find no request and are ignored.
        UploadRequest request = uploadRequests.remove(requestCode);
        if (request == null || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The picker returns its choice as a serializable list under "photos". If the list is
        // missing, the method ends without telling the page.
        List<PhotoModel> photos = (List<PhotoModel>) data.getSerializableExtra("photos");
        if (photos == null) {
            return;
        }
        for (final PhotoModel p : photos) {
            // Example: with a limit of 5000000, a 6000000-byte file gets a failed OnUploaded with
            // 100413 and the loop moves on. A limit of 0 or less uploads a file of any size.
            if (request.maxSizeInBytes > 0 && p.getSize() > request.maxSizeInBytes) {
                sendUploaded(request.identifier, p, null, ERROR_FILE_TOO_LARGE);
                continue;
            }
            // Held in a final local so that the listener, which may run after this loop ends,
            // reports the right identifier.
            final String id = request.identifier;
            // Each file gets its own UploadResourceService and listener, so every report concerns
            // that one file.
            new UploadResourceService(activity).uploadFile(new UploadFileInfoJ(id, request.uploadToken, p.getUri(), p.getName(), p.getSize()), "",
                    new UploadResourceService.OnUploadResourceListener() {
                        @Override
                        public void onFailure(GPCException e) {
                            // Both failure paths pass the exception's code to the page as the
                            // error code, with an empty message.
                            sendUploaded(id, p, null, e.getCode());
                        }

                        @Override
                        public void onFileException(GPCException e) {
                            sendUploaded(id, p, null, e.getCode());
                        }

                        @Override
                        public void onFinished(String url) {
                            sendUploaded(id, p, url, null);
                        }

                        // Progress is not passed to the page; only how each upload ends is
                        // reported.
                        @Override
                        public void onProgress(float currentProgress) {
                        }
                    });
        }
    }

    private void sendUploaded(String identifier, PhotoModel p, String url, String errorCode) {
        // Name, size and type are always included. url and success are added only when errorCode
        // is null; otherwise the event fails with errorCode and an empty message.
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_UPLOAD_MEDIA_ON_UPLOADED);
        responser.putParameter("identifier", identifier);
        responser.putParameter("name", p.getName());
        responser.putParameter("size", p.getSize());
        responser.putParameter("type", p.getType());
        if (errorCode == null) {
            responser.putParameter("url", url);
            responser.setSuccessParameter();
        } else {
            responser.setFailedParameter(errorCode, "");
        }
        bridge.sendToJs(responser);
    }

    /**
     * The repayment products for the page's Repayment.QueryProducts ("" errorCode: loaded).
     */
    public void sendQueryProductsResult(String errorCode, boolean hasPurchase, List<GPCProduct> products) {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_REPAYMENT_ON_QUERY_PRODUCTS);
        JSONArray data = new JSONArray();
        // A product that fails to serialize ends the loop at that item, but the products already
        // added are still sent. A null list is caught here as well, and an empty data array goes
        // out.
        try {
            for (GPCProduct product : products) {
                data.put(new JSONObject().put("id", product.id).put("price", product.price)
                        .put("currencySymbol", product.currencySymbol).put("currencyCode", product.currencyCode)
                        .put("priceAmountMicros", product.priceAmountMicros));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "sendQueryProductsResult: ", e);
        }
        responser.putDataParameter(data);
        responser.putParameter("hasPurchase", hasPurchase);
        // The result is sent whatever happened in the loop above, so the page always gets an
        // answer to its query.
        setResult(responser, errorCode);
        bridge.sendToJs(responser);
    }

    /**
     * A step of a repayment the page started with Repayment.Repay.
     */
    public void sendRepaymentEvent(String event, String errorCode, String productId) {
        GPCJavaScriptResponser responser = new GPCJavaScriptResponser(KEY_HANDLER_REPAYMENT_ON_REPAYMENT_EVENT);
        // event and productId are passed on as given. Success or failure follows errorCode, as
        // setResult decides.
        responser.putParameter("event", event);
        responser.putParameter("productId", productId);
        setResult(responser, errorCode);
        bridge.sendToJs(responser);
    }

    private static void setResult(GPCJavaScriptResponser responser, String errorCode) {
        // Null and empty both count as success. A code such as "100413" gives a failure with that
        // code and an empty message.
        if (errorCode == null || errorCode.isEmpty()) {
            responser.setSuccessParameter();
        } else {
            responser.setFailedParameter(errorCode, "");
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the request code; nothing else happens here.
        LogUtils.d(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
    }

    public void onDestroy() {
        // Passes the Activity's destruction on to the bridge this handler created.
        bridge.onDestroy();
    }

    /**
     * The body of a simple handler. It takes the call's parameters and may throw, and put turns
     * any throw into a failure answer.
     */
    private interface Action {
        void run(JSONObject parameter) throws Exception;
    }

    /**
     * What the page asked for in one pick, kept from the moment the picker opens until its result
     * comes back.
     */
    private static final class UploadRequest {
        final String identifier;
        final String uploadToken;
        final long maxSizeInBytes;

        UploadRequest(String identifier, String uploadToken, long maxSizeInBytes) {
            this.identifier = identifier;
            this.uploadToken = uploadToken;
            this.maxSizeInBytes = maxSizeInBytes;
        }
    }

    /**
     * The handlers of the web app pages, named as the page calls them.
     */
    private class WebAppBridge implements GPCJavaScriptBridge {
        /**
         * Table from handler name to handler, handed to the core through getRegister and filled
         * once, in the constructor.
         */
        private final HashMap<String, GPCJavaScriptHandler> handlers = new HashMap<>();

        WebAppBridge() {
            // Handlers that call behaviour directly run on the thread the call is delivered on.
            // Handlers that go through runOnUiThread are answered with success as soon as their
            // work is posted, before the UI work runs, when the call comes from a thread other
            // than the UI thread.
            put(KEY_HANDLER_NAVIGATION_BAR_CLOSE_VIEW, p -> behaviour.closeView());
            put(KEY_HANDLER_NAVIGATION_BAR_SET_TITLE, p -> behaviour.setTitle(p.optString("title")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_TITLE_COLOR, p -> behaviour.setTitleColor(p.optString("color")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BACKGROUND, p -> behaviour.setNavBarBackground(p.optString("color")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_CLOSE_BUTTON, p -> behaviour.setNavBarCloseButton(p.optBoolean("isHidden")));
            put(KEY_HANDLER_NAVIGATION_BAR_SET_NAV_BAR_BUTTON_STYLE, p -> {
                // Read before posting, so the runnable holds only the string it needs.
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
                // closeButtonVisible is 1 when the page leaves it out. webAppId and path fall back
                // to empty strings through optString.
                final int closeButtonVisible = p.optInt("closeButtonVisible", 1);
                activity.runOnUiThread(() -> behaviour.openWebApp(webAppId, path, closeButtonVisible));
            });
            put(KEY_HANDLER_WEB_APP_TURN_TO, p -> {
                final String type = p.optString("type");
                final int closeButtonVisible = p.optInt("closeButtonVisible", 1);
                activity.runOnUiThread(() -> behaviour.turnTo(type, closeButtonVisible));
            });
            put(KEY_HANDLER_WEB_APP_UPDATE_UNREAD_COUNT, p -> behaviour.updateUnreadCount(p.optInt("count")));
            // Answered at once; the uploads of the chosen files are told as UploadMedia.OnUploaded.
            put(KEY_HANDLER_UPLOAD_MEDIA_PICKUP_MEDIA, p -> {
                final String identifier = p.optString("identifier");
                final String uploadToken = p.optString("uploadToken");
                // Stays null when the page leaves it out, which is not the same as 0. A value that
                // is present but not a number makes getLong throw, and put then answers with
                // failure 100400.
                final Long maxSizeInBytes = p.has("maxSizeInBytes") ? p.getLong("maxSizeInBytes") : null;
                // The null fallback keeps a missing maxDuration null instead of an empty string.
                final String maxDuration = p.optString("maxDuration", null);
                // The counter is read and incremented inside the UI-thread runnable, so each pick
                // gets a new code: 0x4e00, then 0x4e01, and so on.
                activity.runOnUiThread(() -> behaviour.pickupMedia(nextRequestCode++, identifier, uploadToken, maxSizeInBytes, maxDuration));
            });
            // The results come as Repayment.OnQueryProducts and Repayment.OnRepaymentEvent.
            put(KEY_HANDLER_REPAYMENT_QUERY_PRODUCTS, p -> activity.runOnUiThread(behaviour::onQueryProducts));
            put(KEY_HANDLER_REPAYMENT_REPAY, p -> {
                // Unlike the optString calls, getString throws when productId is missing. The call
                // is then answered with failure 100400, and onRepay is not run.
                final String productId = p.getString("productId");
                activity.runOnUiThread(() -> behaviour.onRepay(productId));
            });

            // The page answers a GoBack it was sent; a non-zero code means it could not go back.
            handlers.put(KEY_HANDLER_NAVIGATION_BAR_GO_BACK, (caller, callback) -> {
                // Registered directly rather than through put, so the page's reply gets no answer
                // of its own. Example: error code 0, or no error object, does nothing; error code
                // 2 leaves navigation to the Activity.
                JSONObject error = caller.getParameter().optJSONObject("error");
                if (error != null && error.optInt("code") != 0) {
                    behaviour.goBack();
                }
            });
            // Answered only when the close button is pressed (sendCloseButtonDefaultBehaviourResponser).
            handlers.put(KEY_HANDLER_NAVIGATION_BAR_CLOSE_BUTTON_DEFAULT_BEHAVIOUR, (caller, callback) -> {
                // With enable false, an earlier parked caller is kept rather than cleared.
                // behaviour is told the flag in both cases, and no answer is sent now.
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
                // The responser is built from the caller so that the answer matches the call. The
                // callback is invoked on both paths, so each simple handler call is answered once.
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                try {
                    action.run(caller.getParameter());
                    responser.setSuccessParameter();
                } catch (Exception e) {
                    LogUtils.e(TAG, "handle " + caller.getHandler() + ": ", e);
                    // getMessage can be null for some exceptions, in which case the failure is
                    // sent without a message.
                    responser.setFailedParameter("100400", e.getMessage());
                }
                callback.onResponse(responser);
            });
        }

        @Override
        public String getBridgeName() {
            // Example: appName "ticket" gives "gpc_jsbridge_ticket", so each web app registers
            // under its own name.
            return "gpc_jsbridge_" + appName;
        }

        @Override
        public String getBridgeVersion() {
            return "1.0.0";
        }

        @Override
        public HashMap<String, GPCJavaScriptHandler> getRegister() {
            // Returns the live map the constructor filled, not a copy.
            return handlers;
        }
    }
}
