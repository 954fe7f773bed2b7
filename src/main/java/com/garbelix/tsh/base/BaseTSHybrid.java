/*
 * Decides whether a pushed remote notification belongs to this module, pulls a ticket id out of
 * its payload and then shows it. enableDidReceiveRemoteNotifications accepts the message only when
 * its "m_web_app" value is "ticket". processNotificationData parses "web_app_payload" as JSON and
 * stores its "id" on the NotificationConfig. notification then builds the notification through a
 * TSH factory, passing the appearance given to setAppearance, when isReady() is true, and through
 * a default implementation otherwise.
 */
package com.garbelix.tsh.base;

import android.app.Application;
import android.text.TextUtils;

import com.garbelix.operations.base.OperationsSDKBaseModule;
import com.garbelix.operations.notification.DefaultActivityNotificationImpl;
import com.garbelix.operations.notification.NotificationConfig;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.TSHActivityNotificationImpl;
import com.garbelix.ops.TSHNotificationFactory;
import com.garbelix.tsh.bean.TSHybridAppearance;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTSHybrid extends OperationsSDKBaseModule {
    public static final String TAG = "BaseTSHybrid";

    /**
     * Stays null until setAppearance is called, and is then passed unchanged to the TSH factory.
     */
    protected TSHybridAppearance appearanceValue;


    @Override
    public boolean enableDidReceiveRemoteNotifications(Map<String, String> data) {
        String webAppId = data.get("m_web_app");
        // An absent or empty key is logged here; any other non-empty value besides "ticket" is
        // rejected silently by the equals check below.
        if (TextUtils.isEmpty(webAppId)) {
            LogUtils.d(TAG, "webAppId is empty");
            return false;
        }

        return "ticket".equals(webAppId);
    }

    @Override
    public void notification(Application application, NotificationConfig notificationConfig) {
        TSHNotificationFactory notificationFactory = notificationFactory();
        if (notificationFactory != null) {
            notificationFactory.notification(application, notificationConfig, appearanceValue);
        } else {
            LogUtils.d(TAG, "DefaultNotificationFactory");
            // The fallback path does not receive appearanceValue, so a set appearance has no
            // effect while the module is not ready.
            new DefaultActivityNotificationImpl().notification(application, notificationConfig);
        }
    }

    @Override
    public void processNotificationData(NotificationConfig notificationConfig, Map<String, String> data) {
        try {
            String webAppPayload = data.get("web_app_payload");
            if (TextUtils.isEmpty(webAppPayload)) {
                LogUtils.d(TAG, "web_app_paylod is empty, ignore.");
                return;
            }

            JSONObject payload = new JSONObject(webAppPayload);
            // optString gives an empty string instead of throwing when "id" is missing, so a
            // payload without it still sets a ticket id.
            String ticketId = payload.optString("id");
            notificationConfig.setTicketId(ticketId);
        } catch (JSONException e) {
            // Malformed payload JSON is only logged, and the config is left without a ticket id.
            LogUtils.e(TAG, "processNotificationData error: " + e.getMessage());
        }
    }


    /**
     * Builds a new implementation on each call, and returns null when isReady() is false;
     * notification() takes that null as the signal to use the default path.
     */
    public final TSHNotificationFactory notificationFactory() {
        if (isReady()) {
            LogUtils.d(TAG, "TSHActivityNotificationImpl");
            return new TSHActivityNotificationImpl();
        } else {
            return null;
        }
    }

    public void setAppearance(TSHybridAppearance appearance) {
        appearanceValue = appearance;
    }
}
