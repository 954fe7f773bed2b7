package com.garbelix.sdk.eventcollection;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.eventcollection.internal.EventCollectionExcutor;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.EventRoutes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hands the SDK a primary app config whose metadata (what the SDK decrypts from the config's hidden
 * part) is given here as plain JSON, and reads what the Kinesis stand-in got.
 */
public final class EventCollectionTestSupport {

    /**
     * Always the first entry of the streams list built by metaData.
     */
    public static final String ACCESS_KEY_ID = "AKIDSTANDIN0001";

    private EventCollectionTestSupport() {
    }

    /**
     * Metadata with an "ec.v1" part: the streams (keys, "region;stream" of the SDK and of the
     * game), then the given members of v1; flagsSdk is the metadata's flags.sdk.
     */
    public static String metaData(int flagsSdk, String sdkStream, String gameStream, String v1Members) {
        // Example: metaData(1, "r;a", "r;b", "\"x\":1") gives
        // {"flags":{"sdk":1,"game":0},"ec":{"v1":{"streams":["AKIDSTANDIN0001","standin-secret","r;a","r;b"],"x":1}}}.
        // Nothing is escaped, and an empty v1Members leaves a trailing comma, which makes the JSON
        // invalid.
        return "{\"flags\":{\"sdk\":" + flagsSdk + ",\"game\":0},\"ec\":{\"v1\":{\"streams\":[\"" + ACCESS_KEY_ID
                + "\",\"standin-secret\",\"" + sdkStream + "\",\"" + gameStream + "\"]," + v1Members + "}}}";
    }

    /** As the app config service posts a primary app config that the server sent. */
    public static void loadPrimaryAppConfig(String metaData) {
        // The metadata is set as plain JSON text here.
        GPCPrimaryAppConfig appConfig = new GPCPrimaryAppConfig();
        appConfig.setMetaData(metaData);
        LoadedPrimaryAppConfigEvent event = new LoadedPrimaryAppConfigEvent();
        event.setPrimaryAppConfig(appConfig);
        ModulesManager.notificationCenter().postNotification(new GPCNotification("primary_app_config_notification", event));
    }

    /** Lets the collection's thread finish what it was given (and what that gave it). */
    public static void drain() throws Exception {
        // Each empty task completes only after what was queued before it. Five rounds let work
        // that queued more work finish, up to five levels deep. A stuck round throws after 10
        // seconds.
        for (int i = 0; i < 5; i++) {
            EventCollectionExcutor.instance().submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    /** The records of the stream that carry the event. */
    public static List<JSONObject> records(String stream, String event) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (String data : EventRoutes.records(stream)) {
            JSONObject record = new JSONObject(data);
            // A record without "event" throws JSONException instead of being skipped.
            if (event.equals(record.getString("event"))) {
                list.add(record);
            }
        }
        return list;
    }

    /** Waits until the stream got the event, and gives its first record. */
    public static JSONObject awaitRecord(String stream, String event) throws Exception {
        // A malformed record fails the test as an AssertionError rather than being waited on.
        AccountTestSupport.await(() -> {
            try {
                return !records(stream, event).isEmpty();
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // The records are read again; the first in stream order is returned.
        return records(stream, event).get(0);
    }
}
