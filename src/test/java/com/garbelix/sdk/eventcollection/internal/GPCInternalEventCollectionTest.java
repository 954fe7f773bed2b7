/*
 * Pushes internal events through GPCInternalEventCollection under different configs and reads
 * which ones reach the SDK stream and with what context. Each test logs a player in with
 * quickCreate and loads a primary app config whose metadata sets the streams, edges and levels.
 * The user on the session when an event is pushed is the one the record names and whose limits
 * apply. drain waits on the collection's executor, so an absence is asserted only after pending
 * work has run; the third test relies on this to show that nothing was sent yet.
 */
package com.garbelix.sdk.eventcollection.internal;

import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.awaitRecord;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.drain;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.loadPrimaryAppConfig;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.metaData;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation;
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance;
import com.garbelix.sdk.eventcollection.bean.GPCEventValue;
import com.garbelix.sdk.eventcollection.internal.bean.GPCInternalEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPCInternalEventCollectionTest {

    private static void push(String name, GPCEventImportance importance) {
        new GPCInternalEventCollection().push(new GPCInternalEvent(name, "{}"), GPCEventEscalation.NORMAL, importance);
    }

    @Test
    public void pushedEventsArePackedWithTheirContextAndWrittenToTheSDKStream() throws Exception {
        AccountTestSupport.start();
        // Events pushed from here on carry user 3001 and the session this creates.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GOOGLE_PLAY, "3001", "key-3001", true, "1", "", "");
        loadPrimaryAppConfig(metaData(0, "us-west-2;c1-sdk", "us-west-2;c1-game",
                "\"global\":{\"edges\":[1,1,30],\"levels\":511}"));

        GPCEventValue value = new GPCEventValue();
        value.put("score", 42);
        new GPCInternalEventCollection().push(new GPCInternalEvent("sdk.test.push", value.serialize()),
                GPCEventEscalation.NORMAL, GPCEventImportance.INFO);

        // The record carries format v4, the session's user, the game id, the device's UIID, a
        // non-empty session id and the pushed value.
        JSONObject record = awaitRecord("c1-sdk", "sdk.test.push");
        assertEquals("v4", record.getString("v"));
        assertEquals("3001", record.getString("user_id"));
        assertEquals(AccountTestSupport.GAME_ID, record.getString("game_id"));
        assertEquals(GPCIdsManager.sharedInstance().getUIID(), record.getString("uiid"));
        assertFalse(record.getString("session_id").isEmpty());
        assertEquals("42", record.getJSONObject("value").getString("score"));
        // The internal event goes to the SDK stream and not to the game stream.
        assertTrue(records("c1-game", "sdk.test.push").isEmpty());
    }

    @Test
    public void levelsAndDiscardedNamesDropEventsAndTheListedUsersHaveTheirOwnLimits() throws Exception {
        AccountTestSupport.start();
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GOOGLE_PLAY, "3002", "key-3002", true, "1", "", "");
        // Everyone: WARNING only, "sdk.test.noise" discarded; the user 4002: INFO only, nothing discarded.
        loadPrimaryAppConfig(metaData(0, "us-west-2;c2-sdk", "us-west-2;c2-game",
                "\"global\":{\"edges\":[1,1,30],\"levels\":2,\"discarded\":[\"sdk.test.noise\"]},"
                        + "\"user\":{\"levels\":1},\"vips\":[\"4002\"]"));

        // INFO is below the global level and the noise event is discarded by name, so only the
        // plain warning is written.
        push("sdk.test.info", GPCEventImportance.INFO);
        push("sdk.test.noise", GPCEventImportance.WARNING);
        push("sdk.test.warning", GPCEventImportance.WARNING);
        awaitRecord("c2-sdk", "sdk.test.warning");
        // These absences are checked only after the later warning has arrived.
        assertTrue(records("c2-sdk", "sdk.test.info").isEmpty());
        assertTrue(records("c2-sdk", "sdk.test.noise").isEmpty());

        // 4002 is listed in vips, so the user part applies from here: INFO only, with no discard
        // list.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GOOGLE_PLAY, "4002", "key-4002", true, "1", "", "");
        push("sdk.test.vip.warning", GPCEventImportance.WARNING);
        push("sdk.test.noise", GPCEventImportance.INFO);
        // The noise event, discarded for everyone else, is written for 4002, while the WARNING
        // event is dropped.
        assertEquals("4002", awaitRecord("c2-sdk", "sdk.test.noise").getString("user_id"));
        assertTrue(records("c2-sdk", "sdk.test.vip.warning").isEmpty());
    }

    @Test
    public void eventsWaitForTheRecordCountAndOnlyRecordModeKeepsThemUntilANormalConfig() throws Exception {
        AccountTestSupport.start();
        // flags.sdk bit 0: record only.
        loadPrimaryAppConfig(metaData(1, "us-west-2;c3-sdk", "us-west-2;c3-game",
                "\"global\":{\"edges\":[1,1,30],\"levels\":2}"));
        // With flags.sdk set to 1, the event is kept but not sent, which the check after drain
        // confirms.
        push("sdk.test.recorded", GPCEventImportance.WARNING);
        drain();
        assertTrue(records("c3-sdk", "sdk.test.recorded").isEmpty());

        // Normal, three records a submit: the record kept above goes with them.
        loadPrimaryAppConfig(metaData(0, "us-west-2;c3-sdk", "us-west-2;c3-game",
                "\"global\":{\"edges\":[3,100,600],\"levels\":2}"));
        // With edges [3,100,600], after two pushes and drain nothing has been sent yet, the kept
        // record included.
        push("sdk.test.first", GPCEventImportance.WARNING);
        push("sdk.test.second", GPCEventImportance.WARNING);
        drain();
        assertTrue(records("c3-sdk", "sdk.test.recorded").isEmpty());
        // After the third push, the kept record and the first two each arrive exactly once.
        push("sdk.test.third", GPCEventImportance.WARNING);
        awaitRecord("c3-sdk", "sdk.test.third");
        assertEquals(1, records("c3-sdk", "sdk.test.recorded").size());
        assertEquals(1, records("c3-sdk", "sdk.test.first").size());
        assertEquals(1, records("c3-sdk", "sdk.test.second").size());
    }
}
