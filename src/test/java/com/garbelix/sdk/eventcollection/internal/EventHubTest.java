/*
 * Checks how the event hub turns the primary app config's metadata into its clients.
 * loadPrimaryAppConfig posts a config, push sends a warning through a new
 * GPCInternalEventCollection, and awaitRecord waits for a record on a stream. The first test shows
 * a good config turning collection on with signed requests, and each malformed metadata turning
 * both clients off. The second shows that with no SDK stream only the default client exists and
 * sdkLog writes to the game stream.
 */
package com.garbelix.sdk.eventcollection.internal;

import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.ACCESS_KEY_ID;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.awaitRecord;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.loadPrimaryAppConfig;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.metaData;
import static com.garbelix.sdk.eventcollection.EventCollectionTestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation;
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance;
import com.garbelix.sdk.eventcollection.internal.bean.GPCInternalEvent;
import com.garbelix.sdk.utils.common.eventcollection.SDKEventHelper;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventHubTest {

    /**
     * This global part is accepted by the hub; each bad case below changes one thing in it or
     * around it.
     */
    private static final String GOOD = "\"global\":{\"edges\":[1,1,30],\"levels\":511}";

    private static void push(String name) {
        new GPCInternalEventCollection().push(new GPCInternalEvent(name, "{}"), GPCEventEscalation.NORMAL,
                GPCEventImportance.WARNING);
    }

    @Test
    public void theStreamConfigIsReadFromTheAppConfigAndABadOneTurnsCollectionOff() throws Exception {
        AccountTestSupport.start();
        // Until a primary app config comes, nothing is collected.
        assertNull(ModulesManager.eventHub().getInternalClient());

        loadPrimaryAppConfig(metaData(0, "eu-west-1;h1-sdk", "eu-west-1;h1-game", GOOD));
        push("sdk.test.on");
        awaitRecord("h1-sdk", "sdk.test.on");
        String authorization = null;
        // Keeps the authorization header of the last Kinesis request whose body names the h1-sdk
        // stream.
        for (StandInServer.Request request : StandInServer.received("/kinesis/")) {
            if (request.bodyString().contains("\"h1-sdk\"")) {
                authorization = request.headers.get("authorization");
            }
        }
        // The header follows AWS Signature Version 4, whose Credential scope is access key, date,
        // region and service. These two checks therefore show that the key and the region came
        // from the metadata.
        assertTrue(authorization, authorization.contains("Credential=" + ACCESS_KEY_ID + "/"));
        assertTrue(authorization, authorization.contains("/eu-west-1/kinesis/"));

        // Each entry is broken in one way: empty, not JSON, two edges instead of three, levels of
        // 512, no edges, a string for the sdk levels, or three streams and no flags.
        String[] bad = {
                "", // no metadata: the hidden part of the config could not be read
                "not json",
                metaData(0, "eu-west-1;h1-sdk", "eu-west-1;h1-game", "\"global\":{\"edges\":[1,1],\"levels\":511}"),
                metaData(0, "eu-west-1;h1-sdk", "eu-west-1;h1-game", "\"global\":{\"edges\":[1,1,30],\"levels\":512}"),
                metaData(0, "eu-west-1;h1-sdk", "eu-west-1;h1-game", "\"global\":{\"levels\":511}"),
                metaData(0, "eu-west-1;h1-sdk", "eu-west-1;h1-game", GOOD + ",\"sdk\":{\"levels\":\"all\"}"),
                "{\"ec\":{\"v1\":{\"streams\":[\"a\",\"b\",\"c\"]," + GOOD + "}}}",
        };
        for (String metaData : bad) {
            // Loading the good config first makes both clients exist, so the nulls below show that
            // the bad metadata removed them.
            loadPrimaryAppConfig(metaData(0, "eu-west-1;h1-sdk", "eu-west-1;h1-game", GOOD));
            loadPrimaryAppConfig(metaData);
            assertNull(metaData, ModulesManager.eventHub().getInternalClient());
            assertNull(metaData, ModulesManager.eventHub().getDefaultClient());
        }
        // This event is pushed while collection is off. The check at the end shows it is not sent
        // once collection comes back.
        push("sdk.test.off");

        loadPrimaryAppConfig(metaData(0, "eu-west-1;h1-sdk", "eu-west-1;h1-game", GOOD));
        push("sdk.test.on.again");
        awaitRecord("h1-sdk", "sdk.test.on.again");
        assertTrue(records("h1-sdk", "sdk.test.off").isEmpty());
    }

    @Test
    public void withoutAnSDKStreamTheSDKsLogGoesThroughTheGameStream() throws Exception {
        AccountTestSupport.start();
        // With an empty SDK stream, only the default client is built.
        loadPrimaryAppConfig(metaData(0, "", "eu-west-1;h2-game", GOOD));
        assertNull(ModulesManager.eventHub().getInternalClient());
        assertNotNull(ModulesManager.eventHub().getDefaultClient());

        // push has no plan B: the event is dropped; sdkLog falls back to the game's stream.
        push("sdk.test.dropped");
        SDKEventHelper.Companion.sdkLog("appconf.fallflat", "English");

        // sdkLog writes an sdk.log event with IMMEDIATE escalation, with its name and message
        // under value.
        JSONObject record = awaitRecord("h2-game", "sdk.log");
        assertEquals("IMMEDIATE", record.getString("escalation"));
        assertEquals("appconf.fallflat", record.getJSONObject("value").getString("name"));
        assertEquals("English", record.getJSONObject("value").getString("message"));
        // This absence is checked only once sdk.log has arrived.
        assertTrue(records("h2-game", "sdk.test.dropped").isEmpty());
    }
}
