package com.garbelix.sdk.utils.modules;

import android.content.Context;
import android.os.SystemClock;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.util.LogUtils;

/**
 * The server's clock, taken from the time that a primary app config loaded from the server
 * carries, and kept running on the device's monotonic clock.
 */
public class ServerTimeModule implements Module {

    private static final String TAG = "ServerTimeModule";
    private static final ServerTimeModule INSTANCE = new ServerTimeModule();

    /**
     * Volatile so isSynchronizedServerTime can read it without taking the lock.
     */
    private volatile boolean synchronizedServerTime = false;
    private volatile long serverTimestampAtSync;
    private volatile long elapsedRealtimeAtSync;

    private final GPCNotificationCenter.Observer observer = new GPCNotificationCenter.Observer() {
        @Override
        public void onNotification(GPCNotification notification) {
            if (!(notification.getObject() instanceof LoadedPrimaryAppConfigEvent)) {
                return;
            }
            LoadedPrimaryAppConfigEvent event = (LoadedPrimaryAppConfigEvent) notification.getObject();
            // Only a config that a server has just sent tells the server's time: a local backup
            // (request time -1) or an external config (0) does not.
            if (event.getRequestTime() <= 0 || event.getTime() == null || event.getTime().getTimestamp() == null) {
                return;
            }
            // The config's timestamp is in seconds and this clock runs in milliseconds, e.g. 12
            // becomes 12000.
            synchronize(event.getTime().getTimestamp() * 1000L);
        }
    };

    public static ServerTimeModule sharedInstance() {
        return INSTANCE;
    }

    /**
     * Both values change under the lock that getSeverTimestamp takes, so a reader never pairs a
     * new server time with an old elapsed time.
     */
    private synchronized void synchronize(long serverTimestamp) {
        serverTimestampAtSync = serverTimestamp;
        // elapsedRealtime is monotonic and counts through deep sleep, so changing the device's
        // clock does not move the server time.
        elapsedRealtimeAtSync = SystemClock.elapsedRealtime();
        synchronizedServerTime = true;
        LogUtils.d(TAG, "server time synchronized:" + serverTimestamp);
    }

    public boolean isSynchronizedServerTime() {
        return synchronizedServerTime;
    }

    /**
     * The server's time now in milliseconds; the device's time until it is synchronized.
     */
    public synchronized long getSeverTimestamp() {
        if (!synchronizedServerTime) {
            return System.currentTimeMillis();
        }
        // E.g. synced at server 5000 ms with elapsed 200; elapsed now 700 gives 5500.
        return serverTimestampAtSync + (SystemClock.elapsedRealtime() - elapsedRealtimeAtSync);
    }

    /**
     * Each start of the SDK takes the server's time again from its own primary config.
     */
    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
        // Device time is used until this start's own config arrives.
        synchronizedServerTime = false;
        ModulesManager.notificationCenter().addObserver("primary_app_config_notification", observer);
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onDelayedInit() {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onDestroy() {
        ModulesManager.notificationCenter().removeObserver("primary_app_config_notification", observer);
    }

    @Override
    public void onGameIdChange(String oldId, String newId) {
    }

    @Override
    public void onSessionIdChange(String oldId, String newId) {
    }

    @Override
    public void onUserIdChange(String oldId, String newId) {
    }
}
