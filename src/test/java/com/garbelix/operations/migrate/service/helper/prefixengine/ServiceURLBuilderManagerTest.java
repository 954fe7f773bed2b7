/*
 * Tests how server-list meta data becomes request prefixes, whether it arrives as a notification
 * on the main SDK's notification center, is parsed by APIGatewayRuleParse, or is fed straight to
 * processMeteData. In each case the result is checked through the prefixes that
 * getServiceURLBuilder hands out. State held by the shared ModulesManager, such as the loaded list
 * and the kept pick, carries from one call to the next within a test, and the pick test depends on
 * that. Requests that leave the process go to StandInServer, whose received() log shows which
 * prefix was hit.
 */
package com.garbelix.operations.migrate.service.helper.prefixengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport.Capture;
import com.garbelix.operations.migrate.service.helper.prefixengine.ag.APIGatewayRuleParse;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl;
import com.garbelix.operations.migrate.service.request.api.MultiLinkImpl;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceURLBuilderManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the application it returns is what the parser and MultiLinkImpl
        // receive below.
        app = OpsServiceTestSupport.start();
    }

    // Job: the main SDK's primary app config reaches the operations server list through the
    // "..._V1" synchronize broadcast, and requests go to its prefixes.
    @Test
    public void serverListFollowsTheRelayedConfig() throws Exception {
        String host = StandInServer.BASE_URL.substring("http://".length()) + "/ops/up";
        GPCPrimaryAppConfig config = new GPCPrimaryAppConfig();
        // One entry [0, host, 3]: the rule-parse test shows the first item picks http (0) or https
        // (1) and the third is the timeout; the mode is general.
        config.setMetaData("{\"apis\":{\"v1\":{\"prefixes\":[[0,\"" + host + "\",3]],\"mode\":\"general\"}}}");
        GPCEasternStandardTime time = new GPCEasternStandardTime();
        // The event time is set in seconds, so the millisecond clock is divided by 1000.
        time.initWithTimestampOfSecond(System.currentTimeMillis() / 1000);
        LoadedPrimaryAppConfigEvent event = new LoadedPrimaryAppConfigEvent();
        event.setPrimaryAppConfig(config);
        event.setTime(time);
        // This is the main SDK's ModulesManager, from a different package than the imported one;
        // it is set up here so that its notification center exists before a notification is
        // posted.
        com.garbelix.sdk.utils.modules.ModulesManager.init(app, new GPCConfiguration("10250101021"));

        // The relay is never called directly; it reacts only to this topic name carrying a
        // LoadedPrimaryAppConfigEvent.
        com.garbelix.sdk.utils.modules.ModulesManager.notificationCenter()
                .postNotification(new GPCNotification("primary_app_config_notification", event));
        // Robolectric holds work posted to the main looper until it is idled, so this runs the
        // relay now and the server list is in place before the builder reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // With a null configuration only the server list supplies prefixes, so index 0 must be the
        // relayed host.
        ServiceURLBuilder builder = ModulesManager.serviceURLBuilderManager().getServiceURLBuilder(null, RuleType.APIGATEWAY, "/relayed");
        assertEquals(StandInServer.BASE_URL + "/ops/up", builder.getPrefixes().get(0).getPrefix());
        Capture capture = new Capture();
        // The request path is appended to the prefix, so the server records it as /ops/up/relayed.
        new MultiLinkImpl(app, new HTTPClientImpl(), builder).get("/relayed", null, null, capture);
        capture.await();
        assertEquals(200, capture.response.getCode());
        // Exactly one hit shows that the first prefix answered without failover or a second try.
        assertEquals(1, StandInServer.received("/ops/up/relayed").size());
    }

    @Test
    public void ruleParseReadsSchemeHostAndMode() throws Exception {
        // Three entries: a with ssl 1 and timeout 5, b with no third item, and c with ssl 0 and
        // timeout 2.
        IServerListModel model = new APIGatewayRuleParse(app).parse(new JSONObject(
                "{\"apis\":{\"v1\":{\"prefixes\":[[1,\"a.example\",5],[0,\"b.example\"],[0,\"c.example\",2]],"
                        + "\"mode\":\"pick-over\"},\"updated_at\":\"t1\"}}"));

        List<LinkInfo> links = model.getPickPrefix();
        // b lacks the third item and is left out, so two links remain, in their listed order.
        assertEquals(2, links.size());
        assertEquals("https://a.example", links.get(0).getPrefix());
        assertEquals(5, links.get(0).getTimeout());
        assertEquals("http://c.example", links.get(1).getPrefix());
        assertEquals(SALRuleMode.PICK_OVER, model.getSalRuleMode());
        // updated_at sits beside v1 inside apis and is read back as the list version.
        assertEquals("t1", model.getUpdatedAt());
        // Meta data without an apis object parses to null, not to an empty model.
        assertNull(new APIGatewayRuleParse(app).parse(new JSONObject("{\"other\":{}}")));
    }

    // A pick kept for one list version starts the list; for another version it is ignored.
    @Test
    public void keptPickAppliesOnlyToItsListVersion() throws Exception {
        // %s fills the updated_at slot, so the same three hosts can be built as two versions.
        String meta = "{\"apis\":{\"v1\":{\"prefixes\":[[1,\"a.example\",1],[1,\"b.example\",1],[1,\"c.example\",1]],"
                + "\"mode\":\"pick-over\"},\"updated_at\":\"%s\"}}";
        // Loading version v1 first gives the kept pick a version to belong to.
        ModulesManager.serviceURLBuilderManager().processMeteData(String.format(meta, "v1"));
        // b becomes the kept pick for the gateway rule, tied to the version just loaded.
        ModulesManager.serviceURLBuilderManager().setPickPrefix(RuleType.APIGATEWAY, new LinkInfo("https://b.example", 1));

        IServerListModel sameVersion = new APIGatewayRuleParse(app).parse(new JSONObject(String.format(meta, "v1")));
        IServerListModel newVersion = new APIGatewayRuleParse(app).parse(new JSONObject(String.format(meta, "v2")));

        // Same version: the kept pick b heads the list.
        assertEquals("https://b.example", sameVersion.getPickPrefix().get(0).getPrefix());
        // a at index 2 shows the list is rotated, not just reordered by moving b to the front: a,
        // b, c becomes b, c, a, whereas moving b forward would leave c last.
        assertEquals("https://a.example", sameVersion.getPickPrefix().get(2).getPrefix());
        // Under version v2 the pick is ignored and the listed order stands.
        assertEquals("https://a.example", newVersion.getPickPrefix().get(0).getPrefix());
    }

    // The builder tries the server list first, then the family configuration's API addresses.
    @Test
    public void builderAddsTheFamilyApisAfterTheServerList() throws Exception {
        String down = StandInServer.BASE_URL + "/ops/down";
        String up = StandInServer.BASE_URL + "/ops/up";
        Configuration configuration = new Configuration();
        // The family text lists up before down in apis, the reverse of the order the result must
        // have.
        configuration.setFamilyConfTxt("[_]\nversion = \"1\"\n\n[family]\nid_alias = \"ops\"\n\n[system]\n"
                + "apis = [\"" + up + "\", \"" + down + "\"]\nsecret_key = \"k\"\n");
        // Initialising with this configuration is what makes id_alias and secret_key readable
        // below.
        ModulesManager.init(app, configuration);
        // The server list holds only down, with no mode given.
        ModulesManager.serviceURLBuilderManager().processMeteData("{\"apis\":{\"v1\":{\"prefixes\":[[0,\""
                + down.substring("http://".length()) + "\",1]]}}}");

        List<LinkInfo> prefixes = ModulesManager.serviceURLBuilderManager()
                .getServiceURLBuilder(configuration, RuleType.APIGATEWAY, "/x").getPrefixes();

        // Two prefixes, not three: down comes from the server list, the family apis add only up,
        // and the repeated down is not added a second time.
        assertEquals(2, prefixes.size());
        assertEquals(down, prefixes.get(0).getPrefix());
        assertEquals(up, prefixes.get(1).getPrefix());
        assertEquals("ops", ModulesManager.getFamilyUrlManager().getIdAlias());
        // secret_key from the family text is read back through the same configuration object that
        // was passed in.
        assertEquals("k", configuration.getSecretKey());
    }
}
