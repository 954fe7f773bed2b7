/*
 * Checks when the detailed device event is written to the SDK stream. config builds metadata that
 * turns the sdk-device-detailed event on or off, and each load of it acts as a new start.
 * deviceEvents drains the collection, pushes a marker event and waits for it, so its count covers
 * what was sent before the marker. The test asserts the running total after each start.
 */
package com.garbelix.sdk.eventcollection.internal.device;

import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.awaitRecord;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.drain;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.loadPrimaryAppConfig;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.metaData;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation;
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance;
import com.garbelix.sdk.eventcollection.internal.GPCInternalEventCollection;
import com.garbelix.sdk.eventcollection.internal.bean.GPCInternalEvent;
import com.garbelix.util.LocalStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKDeviveDetailedEventTest {

    private static final String STREAM = "d1-sdk";

    /**
     * The events object is added only when deviceEventOn is true; the closing brace ends the
     * global object either way.
     */
    private static String config(boolean deviceEventOn) {
        return metaData(0, "us-east-1;" + STREAM, "us-east-1;d1-game", "\"global\":{\"edges\":[1,1,30],\"levels\":511"
                + (deviceEventOn ? ",\"events\":{\"sdk-device-detailed\":{\"on\":true}}" : "") + "}");
    }

    /** The number of device events the stream got once everything given before this was sent. */
    private static int deviceEvents(String marker) throws Exception {
        // Draining first lets the work started by the last load run before the marker is pushed.
        drain();
        new GPCInternalEventCollection().push(new GPCInternalEvent(marker, "{}"), GPCEventEscalation.NORMAL,
                GPCEventImportance.INFO);
        awaitRecord(STREAM, marker);
        return records(STREAM, SDKDeviveDetailedEvent.EVENT_NAME).size();
    }

    @Test
    public void theDetailedDeviceEventIsSentOnceADayOrWhenItsContentChanges() throws Exception {
        Application app = AccountTestSupport.start();
        loadPrimaryAppConfig(config(false));
        assertEquals(0, deviceEvents("sdk.test.off"));

        // Turning the event on sends one, whose app_id is the package name.
        loadPrimaryAppConfig(config(true));
        JSONObject record = awaitRecord(STREAM, SDKDeviveDetailedEvent.EVENT_NAME);
        assertEquals(app.getPackageName(), record.getJSONObject("value").getString("app_id"));

        // The next start of the same day, nothing changed.
        loadPrimaryAppConfig(config(true));
        // The count is still one: it is the same day and nothing changed.
        assertEquals(1, deviceEvents("sdk.test.same"));

        // A day later.
        new LocalStorage(app, "device_event_info.profile").writeLong("device_event_last_send_timestamp",
                System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        loadPrimaryAppConfig(config(true));
        assertEquals(2, deviceEvents("sdk.test.day"));

        // The app was updated.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "9.9.9";
        loadPrimaryAppConfig(config(true));
        assertEquals(3, deviceEvents("sdk.test.update"));
        assertEquals("9.9.9", records(STREAM, SDKDeviveDetailedEvent.EVENT_NAME).get(2)
                .getJSONObject("value").getString("app_version_name"));
    }
}
