/*
 * Forwards server time and primary app configuration metadata to receivers in the same app through
 * a broadcast. onPreInit keeps the context and subscribes one observer to the primary config and
 * time sync notifications, and onDestroy unsubscribes it. In between, each such notification
 * produces a broadcast built by sendBroadcastReceiver. The metadata from the last primary config
 * event is kept and reused for later time sync broadcasts.
 */
package com.garbelix.sdk.utils.modules;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationSyncModule implements Module {

  private static final String TAG = "ConfigurationSyncModule";
  private Context context;

  /**
   * Empty until the first primary config event arrives, so earlier time sync broadcasts carry an
   * empty metaConfig.
   */
  protected String metaData = "";

  private GPCNotificationCenter.Observer observer = new GPCNotificationCenter.Observer() {
    @Override
    public void onNotification(GPCNotification notification) {
      if ("primary_app_config_notification".equals(notification.getName())) {
        if (notification.getObject() != null && notification.getObject() instanceof LoadedPrimaryAppConfigEvent) {
          LoadedPrimaryAppConfigEvent event = (LoadedPrimaryAppConfigEvent) notification.getObject();
          if (event.getTime() == null) {
            LogUtils.e(TAG, "Primary config time is null");
            return;
          }
          // The event timestamp is multiplied by 1000, for example 1000 becomes 1000000, to match
          // the millisecond fallback from System.currentTimeMillis used when no timestamp is
          // present.
          final long serverTime = event.getTime().getTimestamp() == null
                  ? System.currentTimeMillis()
                  : event.getTime().getTimestamp() * 1000L;
          metaData = event.getPrimaryAppConfig().getMetaData();
          sendBroadcastReceiver(
                  serverTime,
                  SystemClock.elapsedRealtime(),
                  metaData,
                  "primary_app_config_notification"
          );
        }
      } else if ("time_sync".equals(notification.getName())) {
        LogUtils.d(TAG, "TIME_SYNC");
        // The notification object must be a Long; a null or any other type throws here, inside the
        // observer.
        long serverTime = (long) notification.getObject();
        sendBroadcastReceiver(
                serverTime,
                SystemClock.elapsedRealtime(),
                metaData,
                "time_sync"
        );
      }
    }
  };

  @Override
  public void onAsyncInit() {
  }

  @Override
  public void onDelayedInit() {
  }

  @Override
  public void onDestroy() {
    ModulesManager.notificationCenter().removeObserver("primary_app_config_notification", observer);
    ModulesManager.notificationCenter().removeObserver("time_sync", observer);
  }

  @Override
  public void onGameIdChange(String oldGameId, String newGameId) {
  }

  @Override
  public void onInitFinish() {
  }

  @Override
  public void onPreInit(Context ctx, GPCConfiguration gpcConfiguration) {
    this.context = ctx;
    ModulesManager.notificationCenter().addObserver("primary_app_config_notification", observer);
    ModulesManager.notificationCenter().addObserver("time_sync",observer);
  }

  @Override
  public void onSessionIdChange(String oldSessionId, String newSessionId) {
  }

  @Override
  public void onUserIdChange(String oldUserId, String newUserId) {
  }

  /**
   * Requires onPreInit to have run, since context is set only there.
   */
  public void sendBroadcastReceiver(long serverTimestamp, long underDeviceStandbyTime, String metaConfig, String _type){
    Intent intent = new Intent("GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE");
    JSONObject result = new JSONObject();
    try {
      result.put("v", "1");
      result.put("serverTimestamp", serverTimestamp);
      // elapsedRealtime at send time pairs the server timestamp with a monotonic clock reading
      // that keeps counting during deep sleep and ignores wall-clock changes.
      result.put("underDeviceStandbyTime", underDeviceStandbyTime);
      result.put("metaConfig", metaConfig);
      result.put("_type", _type);
    } catch (JSONException e) {
      LogUtils.e(TAG, "", e);
    }
    intent.putExtra("data", result.toString());
    // Restricting the intent to this app's package limits delivery to receivers in this app.
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }
}
