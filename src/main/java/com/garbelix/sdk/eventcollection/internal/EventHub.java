/*
 * Runs as a module: onPreInit stores the context, clears both clients and subscribes to the config
 * notification, and onDestroy unsubscribes and clears them again. Each matching notification
 * rebuilds both clients through configure, so the last config loaded wins and a later bad one
 * turns collection off. The clients are volatile and are read through the getters from other
 * threads. The device event is queued on the collection's single thread instead of running on the
 * notifying one.
 */
package com.garbelix.sdk.eventcollection.internal;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation;
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance;
import com.garbelix.sdk.eventcollection.internal.bean.AWSKinesisStreamConfig;
import com.garbelix.sdk.eventcollection.internal.bean.EventCollectionConfig;
import com.garbelix.sdk.eventcollection.internal.bean.EventLimitConfig;
import com.garbelix.sdk.eventcollection.internal.bean.GPCInternalEvent;
import com.garbelix.sdk.eventcollection.internal.bean.StreamConfig;
import com.garbelix.sdk.eventcollection.internal.client.EventHubClient;
import com.garbelix.sdk.eventcollection.internal.device.GeneralGenerativeRule;
import com.garbelix.sdk.eventcollection.internal.device.SDKDeviveDetailedEvent;
import com.garbelix.sdk.eventcollection.internal.packet.EventPacketContextProvider;
import com.garbelix.sdk.jarvis.utils.JDeviceUtil;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.sdk.utils.modules.Module;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * The event collection's clients, made from the "ec" part of each primary app config's metadata:
 * the internal client writes to the SDK's stream, the default one to the game's. A config that
 * fails the schema check, or whose mode is Close, turns collection off (no clients), and a stream
 * whose entry cannot be read gets no client. Once the clients are made, the "sdk.device.detailed"
 * event is sent when the config turns it on and its rule finds it due.
 */
public class EventHub implements Module, GPCNotificationCenter.Observer {
    private static final String TAG = "EventHub";
    /**
     * The same name is used to subscribe and to unsubscribe; changing only one of them leaves the
     * observer registered.
     */
    private static final String PRIMARY_APP_CONFIG_NOTIFICATION = "primary_app_config_notification";

    /**
     * Set in onPreInit before the observer is added, so configure and createStream have it when a
     * config arrives.
     */
    private Context context;
    /**
     * Null means no collection on that stream; each config replaces the client as a whole and
     * never changes it in place.
     */
    private volatile EventHubClient internalClient;
    private volatile EventHubClient defaultClient;

    public EventHubClient getInternalClient() {
        return internalClient;
    }

    public EventHubClient getDefaultClient() {
        return defaultClient;
    }

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
        this.context = context;
        internalClient = null;
        defaultClient = null;
        ModulesManager.notificationCenter().addObserver(PRIMARY_APP_CONFIG_NOTIFICATION, this);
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
        ModulesManager.notificationCenter().removeObserver(PRIMARY_APP_CONFIG_NOTIFICATION, this);
        internalClient = null;
        defaultClient = null;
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

    @Override
    public void onNotification(GPCNotification notification) {
        // Other objects under the same notification name are ignored.
        if (!(notification.getObject() instanceof LoadedPrimaryAppConfigEvent)) {
            return;
        }
        GPCPrimaryAppConfig appConfig = ((LoadedPrimaryAppConfigEvent) notification.getObject()).getPrimaryAppConfig();
        // A missing config gives null metadata, which is checked as "" and so turns collection
        // off.
        configure(appConfig == null ? null : appConfig.getMetaData());
    }

    /**
     * Synchronized so that two config notifications cannot interleave and leave clients built from
     * different configs.
     */
    private synchronized void configure(String metaData) {
        String versionName = JDeviceUtil.getAppVersionName(context);
        // A null version name becomes "", and the check, the config and the packets all receive
        // that value.
        String gameVersion = versionName == null ? "" : versionName;
        if (!AWSKinesisStreamConfig.Companion.verifyEventCollection(metaData == null ? "" : metaData, gameVersion)) {
            LogUtils.w(TAG, "no valid event collection config: collection is off.");
            internalClient = null;
            defaultClient = null;
            return;
        }
        EventCollectionConfig config;
        AWSKinesisStreamConfig streams;
        // Creation can still fail after the check has passed, and such a failure is treated like a
        // failed check.
        try {
            config = EventCollectionConfig.create(metaData, gameVersion);
            streams = AWSKinesisStreamConfig.Companion.create(metaData);
        } catch (Exception e) {
            LogUtils.e(TAG, "event collection config error: collection is off.", e);
            internalClient = null;
            defaultClient = null;
            return;
        }
        if (config.mode == EventCollectionConfig.Mode.Close) {
            LogUtils.i(TAG, "event collection is closed by the config.");
            internalClient = null;
            defaultClient = null;
            return;
        }
        // One provider is shared by both clients and by the device event's rule.
        EventPacketContextProvider provider = new EventPacketContextProvider(new GPCEventCollectionDefaultCompatProxy());
        StreamConfig sdkStream = null;
        StreamConfig gameStream = null;
        // Each stream is read on its own, so with a bad SDK entry and a good game entry only
        // defaultClient is made.
        try {
            sdkStream = streams.generateSdkStreamConfig();
        } catch (Exception e) {
            LogUtils.e(TAG, "no SDK stream.", e);
        }
        try {
            gameStream = streams.generateGameStreamConfig();
        } catch (Exception e) {
            LogUtils.e(TAG, "no game stream.", e);
        }
        internalClient = sdkStream == null ? null
                : new EventHubClient(createStream(sdkStream, "sdk"), config, true, provider, gameVersion);
        defaultClient = gameStream == null ? null
                : new EventHubClient(createStream(gameStream, "game"), config, false, provider, gameVersion);
        LogUtils.i(TAG, "event collection is on, mode: " + config.mode);

        // The device event goes through the SDK's stream only.
        if (internalClient != null && isDeviceEventOn(config, provider.getUserId())) {
            // Copies for the task, which runs later on the collection's thread; configure does not
            // wait for it.
            final Context appContext = context;
            final EventPacketContextProvider ruleProvider = provider;
            EventCollectionExcutor.instance().execute(new Runnable() {
                @Override
                public void run() {
                    // A failure here is logged and goes no further, so it cannot undo the clients
                    // just made.
                    try {
                        sendDeviceEvent(appContext, ruleProvider);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "", e);
                    }
                }
            });
        }
    }

    /**
     * Each stream keeps its records in a directory of its own under the app's cache. AWSKinesisStream
     * reads cacheDir while it is made: the anonymous class's captured directory is set before that.
     */
    private IStreamService createStream(StreamConfig streamConfig, String name) {
        // For example, name "sdk" gives <cache>/gpc_event_collection/sdk, so the two streams never
        // share files.
        final String cacheDir = new File(context.getCacheDir(), "gpc_event_collection/" + name).getAbsolutePath();
        return new AWSKinesisStream(streamConfig) {
            @Override
            public String getCacheDir() {
                return cacheDir;
            }
        };
    }

    /**
     * A logged-in user named in the config's IGXIDs list takes the per-user flag, whatever the
     * general one says. An empty user id or a missing list falls back to the general SDK flag.
     */
    private static boolean isDeviceEventOn(EventCollectionConfig config, String userId) {
        String[] userIds = config.getCurrentIGXIDs();
        if (!TextUtils.isEmpty(userId) && userIds != null) {
            for (String id : userIds) {
                if (userId.equals(id)) {
                    return config.getCurrentIGXIDSDKDetaiEnable() == EventLimitConfig.ON;
                }
            }
        }
        return config.getSDKDetaiEnable() == EventLimitConfig.ON;
    }

    /**
     * Runs on the collection's thread. update is called only after the event is pushed, so a check
     * that finds the event not due changes nothing through update.
     */
    private static void sendDeviceEvent(Context context, EventPacketContextProvider provider) {
        SDKDeviveDetailedEvent deviceEvent = new SDKDeviveDetailedEvent(context, new GeneralGenerativeRule(context, provider));
        JSONObject value = deviceEvent.value(null);
        if (!deviceEvent.shouldGenerate(value)) {
            LogUtils.d(TAG, deviceEvent.eventName() + " is not due.");
            return;
        }
        // Pushed as NORMAL and INFO, so it waits for the stream's edges and passes only when the
        // INFO bit is set in the levels.
        new GPCInternalEventCollection().push(new GPCInternalEvent(deviceEvent.eventName(), value.toString()),
                GPCEventEscalation.NORMAL, GPCEventImportance.INFO);
        deviceEvent.update(value);
    }
}
