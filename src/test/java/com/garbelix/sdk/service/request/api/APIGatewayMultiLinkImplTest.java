/*
 * Tests the API gateway client's failover between server prefixes and its server-time resync. The
 * first test posts a gateway list whose first host refuses connections and checks that the working
 * prefix is picked. It checks the pick in SharedPreferences and in the in-memory server list. The
 * second test loads a primary config to sync server time, then moves the test server's clock two
 * hours ahead. The gateway's 401 answer then leads the SDK to take the server time again, and the
 * retried request passes. post sends a form POST and waits for the status.
 */
package com.garbelix.sdk.service.request.api;

import static com.garbelix.sdk.service.SdkServiceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.bean.GPCPrimaryAppConfigBackup;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.GPCAppConfigService;
import com.garbelix.sdk.service.SdkServiceTestSupport;
import com.garbelix.sdk.service.helper.prefixengine.RuleType;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.ServerTimeModule;
import com.garbelix.standin.AppConfigRoutes;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class APIGatewayMultiLinkImplTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkServiceTestSupport.start();
    }

    @After
    public void tearDown() {
        // Resets the clock moved by the time test, so later tests see matching times.
        AppConfigRoutes.setClockOffset(0);
    }

    @Test
    public void refusedPrefixFailsOverToTheNextWhichIsPickedAndKept() throws Exception {
        String dead = SdkServiceTestSupport.closedHost();
        // The dead host comes first, so the request must fail over to the working host to succeed.
        SdkServiceTestSupport.postGatewayServerList("pick-over", "2024-01-01", dead, SdkServiceTestSupport.serverHost());

        Answer answer = post(ModulesManager.serviceFactory().getService(), "/sdk/echo/failover");

        assertEquals(Integer.valueOf(200), answer.status);
        JSONObject data = new JSONObject(answer.body).getJSONObject("data");
        assertEquals("gpc-stand-in", data.getString("family"));
        // The echo carries the guest device id, which start waits for before returning.
        assertEquals(ModulesManager.dataCenterModule().getGuestDeviceId(), data.getString("udid"));
        // The pick is also saved in SharedPreferences under pick_prefix, as JSON whose prefix
        // field is the full http URL.
        String pick = app.getSharedPreferences("apigateway_rule_config", Context.MODE_PRIVATE).getString("pick_prefix", "");
        assertEquals(StandInServer.BASE_URL, new JSONObject(pick).getString("prefix"));
        // The in-memory list's first pick is the same prefix.
        assertEquals(StandInServer.BASE_URL, ModulesManager.serviceURLBuilderManager().getServerListModels()
                .get(RuleType.APIGATEWAY).getPickPrefix().get(0).getPrefix());
    }

    @Test
    public void invalidDateTakesTheServerTimeAgainFromThePrimaryConfig() throws Exception {
        AppConfigRoutes.putConfig("time_v1", "{}");
        final boolean[] loaded = new boolean[1];
        GPCAppConfigService.instance().loadPrimaryConfig("time_v1", new GPCAppConfigService.PrimaryAppConfigListener() {
            @Override
            public void onAppConfigLoadFinished(GPCPrimaryAppConfig appConfig, GPCEasternStandardTime time) {
                loaded[0] = true;
            }

            @Override
            public void onAppConfigLoadFailed(GPCPrimaryAppConfigBackup backup, GPCEasternStandardTime time, GPCException exception) {
            }
        });
        // The primary load sets the server time that requests are stamped with.
        await(() -> loaded[0]);
        long twoHours = 2 * 60 * 60 * 1000L;
        // Requests stamped with the earlier synced time now differ from the server's clock by two
        // hours.
        AppConfigRoutes.setClockOffset(twoHours);
        ILegacyServiceClient gateway = ModulesManager.serviceFactory().getService();

        Answer rejected = post(gateway, "/sdk/echo/late");
        assertEquals(Integer.valueOf(401), rejected.status);
        // The body gives code 80000001 for a request whose time the server rejects.
        assertEquals(80000001, new JSONObject(rejected.body).getLong("code"));
        // The rejection makes the SDK resync; this waits until server time leads local time by
        // more than two hours less one minute of tolerance.
        await(() -> ServerTimeModule.sharedInstance().getSeverTimestamp() - System.currentTimeMillis() > twoHours - 60000);

        // The same request passes once the server time is taken again.
        assertEquals(Integer.valueOf(200), post(gateway, "/sdk/echo/late").status);
    }

    private static class Answer {
        Integer status;
        String body;
    }

    private static Answer post(ILegacyServiceClient client, String path) throws InterruptedException {
        final Answer answer = new Answer();
        // Default headers and a one-field form, so the echo route gets a complete request.
        client.postRequest(path, Collections.singletonMap("a", "1"), new GPCDefaultRequestHeaders(), (exception, status, body) -> {
            answer.body = body;
            answer.status = status;
        });
        await(() -> answer.status != null);
        return answer;
    }
}
