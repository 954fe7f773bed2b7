/*
 * Live chat module that shows its panel through a shared WebApp and handles live-chat push
 * notifications. showPanel builds the chat address from the game id and user id held by the compat
 * proxy, then opens it under the "livechat" id; closePanel closes it by posting that id on the
 * event hub. The appearance set by setAppearance is shared by the panel and by the notification
 * factory.
 */
package com.garbelix.livechat.extended;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.garbelix.livechat.LiveChat;
import com.garbelix.livechat.bean.LiveChatAppearance;
import com.garbelix.operations.base.CompatProxyManager;
import com.garbelix.operations.base.OperationsSDKBaseModule;
import com.garbelix.operations.compact.OperationsCompatProxy;
import com.garbelix.operations.notification.DefaultActivityNotificationImpl;
import com.garbelix.operations.notification.NotificationConfig;
import com.garbelix.operations.utils.APIHelperKt;
import com.garbelix.operations.utils.EventHub;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.LiveChatNotificationFactory;
import com.garbelix.ops.NotificationFactory;
import com.garbelix.webapp.extended.WebApp;

import java.util.Map;

public class LiveChatImpl extends OperationsSDKBaseModule implements LiveChat {

    private static final String TAG = "LiveChat";
    protected WebApp webApp;
    /**
     * Null until setAppearance is called; it is read at each panel open or notification, so later
     * changes apply to the next one.
     */
    protected LiveChatAppearance appearance;

    public LiveChatImpl(WebApp webApp) {
        this.webApp = webApp;
    }

    @Override
    public void showPanel(Activity activity) {
        // A null payload means the panel opens without extra data.
        showPanelWithPayload(activity, null);
    }

    @Override
    public void showPanelWithPayload(Activity activity, Map<String, String> payload) {
        LogUtils.i(TAG, "showPanelWithPayload payload = " + payload);
        OperationsCompatProxy proxy = CompatProxyManager.sharedInstance().getProxy();
        String host = APIHelperKt.livechat(activity, proxy.getGameId(), proxy.getUserId());
        webApp.open(activity, "livechat", host, payload, appearance, 2);
    }

    @Override
    public void closePanel() {
        LogUtils.i(TAG, "closePanel");
        // Uses the same "livechat" id given to webApp.open, so the listener can tell which panel
        // to close.
        EventHub.Companion.postEvent("ACTION_PANEL_CLOSE", "livechat");
    }

    /**
     * data must not be null; only the "m_web_app" value matters, and it must be exactly
     * "livechat".
     */
    @Override
    public boolean enableDidReceiveRemoteNotifications(Map<String, String> data) {
        String webAppId = data.get("m_web_app");
        if (TextUtils.isEmpty(webAppId)) {
            LogUtils.d(TAG, "webAppId is empty");
            return false;
        }
        return "livechat".equals(webAppId);
    }

    @Override
    public void notification(Application application, NotificationConfig config) {
        NotificationFactory factory = notificationFactory();
        if (factory != null) {
            factory.notification(application, config, appearance);
        } else {
            LogUtils.d(TAG, "DefaultNotificationFactory");
            // The fallback runs while the module is not ready and does not receive the appearance.
            new DefaultActivityNotificationImpl().notification(application, config);
        }
    }

    /**
     * Returns a new factory on each call once isReady() is true, and null before that, which makes
     * notification use the default.
     */
    public NotificationFactory notificationFactory() {
        if (isReady()) {
            LogUtils.d(TAG, "isReady");
            return new LiveChatNotificationFactory();
        }
        return null;
    }

    @Override
    public void setAppearance(LiveChatAppearance appearance) {
        this.appearance = appearance;
    }

}
