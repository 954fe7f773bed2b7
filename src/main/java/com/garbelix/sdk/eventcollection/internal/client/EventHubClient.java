package com.garbelix.sdk.eventcollection.internal.client;

import android.text.TextUtils;

import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation;
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance;
import com.garbelix.sdk.eventcollection.internal.EventCollectionExcutor;
import com.garbelix.sdk.eventcollection.internal.IStreamService;
import com.garbelix.sdk.eventcollection.internal.bean.EventCollectionConfig;
import com.garbelix.sdk.eventcollection.internal.bean.EventPacket;
import com.garbelix.sdk.eventcollection.internal.bean.EventWithCompositeValuePacket;
import com.garbelix.sdk.eventcollection.internal.bean.GPCInternalEvent;
import com.garbelix.sdk.eventcollection.internal.bean.RawEvent;
import com.garbelix.sdk.eventcollection.internal.packet.EventPacketContext;
import com.garbelix.sdk.eventcollection.internal.packet.EventPacketContextProvider;
import com.garbelix.sdk.utils.modules.ServerTimeModule;
import com.garbelix.util.LogUtils;

import java.util.concurrent.TimeUnit;

/**
 * Sends the events of one stream, the SDK's or the game's, under the limits of the event collection
 * config: an event whose level is off or whose name is discarded is dropped; the others are packed
 * with their context on the collection's thread and written to the stream. The stream submits what
 * it holds when an event is IMMEDIATE, when the events written since the last submit reach the
 * record count or the cache size (in KB), or when the send interval (in seconds) after the first of
 * them has passed. In the OnlyRecord mode events are written and never submitted here.
 * The limits of the config's "user" entry replace the stream's own for the users that its "vips"
 * names.
 */
public class EventHubClient {
    private static final String TAG = "EventHubClient";

    private final IStreamService stream;
    private final EventCollectionConfig config;
    private final boolean sdkEvents;
    private final EventPacketContextProvider provider;
    private final String appVersion;

    // Touched on the collection's thread only.
    private int actionSeq;
    private int pendingCount;
    private int pendingLength;
    private boolean flushScheduled;
    /**
     * Goes up on every submit and purge. A scheduled submit compares it with the value it saw when
     * it was set, to tell whether another submit came first.
     */
    private int flushCount;
    private EventPacketContext packetContext;

    /**
     * @param sdkEvents  true for the SDK's stream (the config's "sdk" limits), false for the game's
     * @param appVersion the app's version name, which the config's "game-" keys name
     */
    public EventHubClient(IStreamService stream, EventCollectionConfig config, boolean sdkEvents,
                          EventPacketContextProvider provider, String appVersion) {
        this.stream = stream;
        this.config = config;
        this.sdkEvents = sdkEvents;
        this.provider = provider;
        this.appVersion = appVersion;
    }

    public void send(final GPCInternalEvent event, final GPCEventEscalation escalation,
                     final GPCEventImportance importance) {
        final String name = event.getName();
        // The user is listed or not at send time. That same answer picks the limits used while
        // packing, so filtering and submitting agree even if the user changes in between.
        final boolean listedUser = isListedUser(provider.getUserId());
        int levels = listedUser ? config.getCurrentIGXIDEventLevel()
                : (sdkEvents ? config.getSDKEventLevel() : config.getGameEventLevel());
        // For example, levels 2 lets WARNING (mask 2) through and drops INFO (mask 1).
        if ((levels & importance.getMask()) == 0) {
            LogUtils.d(TAG, "level off, dropped: " + name);
            return;
        }
        String[] discarded = listedUser ? config.getCurrentUserIdEventNameFilters()
                : (sdkEvents ? config.getSDKEventNameFilters() : config.getGameEventNameFilters());
        if (discarded != null) {
            for (String filter : discarded) {
                // TextUtils.equals matches a null filter against a null name without throwing.
                // Names must match exactly, including case.
                if (TextUtils.equals(filter, name)) {
                    LogUtils.d(TAG, "discarded: " + name);
                    return;
                }
            }
        }
        // The timestamp is taken before queueing, so time spent waiting on the collection's thread
        // does not shift it.
        final long timestamp = ServerTimeModule.sharedInstance().getSeverTimestamp();
        EventCollectionExcutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    pack(event, escalation, importance, timestamp, listedUser);
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                }
            }
        });
    }

    /**
     * The counter reset waits behind any packs already queued, while stream.purgeBuffer runs at
     * once on the caller's thread. The reset also raises flushCount, so a scheduled submit is
     * skipped.
     */
    public void purgeBuffer() {
        EventCollectionExcutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                resetPending();
            }
        });
        stream.purgeBuffer();
    }

    private void pack(GPCInternalEvent event, GPCEventEscalation escalation, GPCEventImportance importance,
                      long timestamp, boolean listedUser) {
        RawEvent rawEvent = new RawEvent(event.getName(), escalation, importance, timestamp);
        EventPacket packet = new EventWithCompositeValuePacket(packetContext(), rawEvent, event.getValue(),
                ++actionSeq, appVersion, "");
        stream.write(packet);
        // Returning before the counters means OnlyRecord never schedules a submit.
        if (config.mode == EventCollectionConfig.Mode.OnlyRecord) {
            return;
        }
        pendingCount += packet.getCount();
        pendingLength += packet.getLength();
        int maxRecordCount = listedUser ? config.getCurrentIGXIDMaxRecordCount()
                : (sdkEvents ? config.getSDKMaxRecordCount() : config.getGameMaxRecordCount());
        int maxCacheSize = listedUser ? config.getCurrentIGXIDMaxCacheSize()
                : (sdkEvents ? config.getSDKMaxCacheSize() : config.getGameMaxCacheSize());
        if (escalation == GPCEventEscalation.IMMEDIATE || pendingCount >= maxRecordCount
                || pendingLength >= maxCacheSize * 1024) {
            flush();
        } else if (!flushScheduled) {
            int sendInternal = listedUser ? config.getCurrentIGXIDSendInternal()
                    : (sdkEvents ? config.getSDKSendInternal() : config.getGameSendInternal());
            flushScheduled = true;
            final int scheduledAfter = flushCount;
            EventCollectionExcutor.instance().schedule(new Runnable() {
                @Override
                public void run() {
                    // Nothing to do when a submit came first.
                    if (flushCount == scheduledAfter) {
                        flush();
                    }
                }
            }, sendInternal, TimeUnit.SECONDS);
        }
    }

    private void flush() {
        // The reset comes first, so flushCount is already raised when the stream submits, and a
        // timer that fires later finds a newer count and does nothing.
        resetPending();
        stream.flush();
    }

    private void resetPending() {
        pendingCount = 0;
        pendingLength = 0;
        flushScheduled = false;
        flushCount++;
    }

    /**
     * The context of the last packet while the user and the session stay the same: the device's
     * ids are looked up again only when they change (looking the OAID up may block and sends an
     * event of its own).
     */
    private EventPacketContext packetContext() {
        String userId = provider.getUserId();
        String sessionId = provider.getSessionId();
        // TextUtils.equals treats two null user ids as equal, so a logged-out user keeps the
        // cached context.
        if (packetContext == null || !TextUtils.equals(userId, packetContext.getUserId())
                || !TextUtils.equals(sessionId == null ? "" : sessionId, packetContext.getSessionId())) {
            packetContext = provider.createEventPacketContext();
        }
        return packetContext;
    }

    /**
     * The same rule as the device switch in EventHub: a null or empty user id is never listed, and
     * ids must match exactly.
     */
    private boolean isListedUser(String userId) {
        String[] userIds = config.getCurrentIGXIDs();
        if (TextUtils.isEmpty(userId) || userIds == null) {
            return false;
        }
        for (String id : userIds) {
            if (userId.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
