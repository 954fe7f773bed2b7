/*
 * Tests failover across a list of prefixes. MultiLinkImpl (asynchronous) and MultiLinkSyncImpl
 * (synchronous) try the prefixes a ServiceURLBuilder offers in turn and hand the one that answered
 * back to the builder as the pick. DOWN and UP are two StandInServer routes: DOWN answers 503 and
 * UP answers 200, so their order in a list decides how far the failover goes. Prefix lists come
 * either from processMeteData on the shared ServiceURLBuilderManager or from FixedBuilder, which
 * sets prefixes directly and records picks instead of keeping them.
 */
package com.garbelix.operations.migrate.service.request.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.garbelix.operations.migrate.service.OpsServiceTestSupport;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport.Capture;
import com.garbelix.operations.migrate.service.helper.prefixengine.LinkInfo;
import com.garbelix.operations.migrate.service.helper.prefixengine.RuleType;
import com.garbelix.operations.migrate.service.helper.prefixengine.ServiceURLBuilderManager;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MultiLinkImplTest {

    /**
     * Answers 503, as the last-prefix test shows.
     */
    private static final String DOWN = StandInServer.BASE_URL + "/ops/down";
    private static final String UP = StandInServer.BASE_URL + "/ops/up";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = OpsServiceTestSupport.start();
    }

    /** Server list meta data: entries of [ssl, host, n], host including the path of the route. */
    private static String metaData(String mode, String... hosts) {
        // Each host becomes [0, host, 1], meaning http, the host without its scheme, and timeout
        // 1; entries are joined with commas, so DOWN, UP gives two entries in that order.
        StringBuilder prefixes = new StringBuilder();
        for (String host : hosts) {
            prefixes.append(prefixes.length() == 0 ? "" : ",").append("[0,\"").append(host.substring("http://".length())).append("\",1]");
        }
        // updated_at gives the list a version, and the kept pick is tied to that version.
        return "{\"apis\":{\"v1\":{\"prefixes\":[" + prefixes + "],\"mode\":\"" + mode + "\"},\"updated_at\":\"2024-05-01\"}}";
    }

    // Job: failover across prefixes; the prefix that answered is kept for the next start.
    @Test
    public void failsOverToTheNextPrefixAndKeepsThePick() throws Exception {
        ServiceURLBuilderManager manager = ModulesManager.serviceURLBuilderManager();
        // DOWN is first, so the first try fails and the request moves on to UP.
        manager.processMeteData(metaData("pick-over", DOWN, UP));
        ServiceURLBuilder builder = manager.getServiceURLBuilder(null, RuleType.APIGATEWAY, "/failover");
        Capture capture = new Capture();

        // The query a=1 goes along with each try, and the path is appended to each prefix in turn.
        new MultiLinkImpl(app, new HTTPClientImpl(), builder).get("/failover", Collections.singletonMap("a", "1"), null, capture);

        capture.await();
        assertEquals(200, capture.response.getCode());
        // The echoed path shows that UP served the request.
        assertTrue(capture.response.getBody().getString().contains("\"path\":\"/ops/up/failover\""));
        // Re-initialising ModulesManager with a blank Configuration acts as the next start; the
        // kept pick has to survive it.
        ModulesManager.init(app, new com.garbelix.operations.migrate.Configuration());
        ModulesManager.serviceURLBuilderManager().processMeteData(metaData("pick-over", DOWN, UP));
        // Same list and same version, so the kept pick puts UP at the front.
        List<LinkInfo> next = ModulesManager.serviceURLBuilderManager().getServerListModels().get(RuleType.APIGATEWAY).getPickPrefix();
        assertEquals(UP, next.get(0).getPrefix());
    }

    // Job: the synchronous services answer before they return.
    @Test
    public void synchronousServicesAnswerOnTheCallingThread() throws Exception {
        Capture single = new Capture();
        // The map body goes out form-encoded, as the echoed k=v shows.
        new SingleLinkSyncImpl(UP, new HTTPClientImpl()).post("/form", null, Collections.singletonMap("k", "v"), single);
        // calls is already 1 when post returns, so the answer came on this thread.
        assertEquals(1, single.calls);
        assertTrue(single.response.getBody().getString().contains("\"body\":\"k=v\""));

        Capture multi = new Capture();
        // FixedBuilder bypasses the manager; DOWN fails and UP answers, both within this call.
        new MultiLinkSyncImpl(app, new HTTPClientImpl(), new FixedBuilder(DOWN, UP)).get("/sync", null, null, multi);
        assertEquals(1, multi.calls);
        assertEquals(200, multi.response.getCode());
        assertTrue(multi.response.getBody().getString().contains("/ops/up/sync"));
    }

    @Test
    public void lastPrefixAnswerIsDeliveredAndNotPicked() throws Exception {
        // A fresh path makes the received count this test's own.
        String path = "/last-" + UUID.randomUUID();
        // The same failing prefix twice, so failover runs out of prefixes.
        FixedBuilder builder = new FixedBuilder(DOWN, DOWN);
        Capture capture = new Capture();

        new MultiLinkImpl(app, new HTTPClientImpl(), builder).get(path, null, null, capture);

        capture.await();
        assertEquals(503, capture.response.getCode());
        // Two hits, one for each prefix entry.
        assertEquals(2, StandInServer.received("/ops/down" + path).size());
        // A failing last answer is delivered to the caller but not recorded as the pick.
        assertEquals(0, builder.picks.size());
    }

    @Test
    public void connectionErrorFailsOverOnlyWithNetwork() throws Exception {
        // A prefix where the connection fails, followed by UP.
        String closed = OpsServiceTestSupport.closedAddress();
        Capture online = new Capture();
        new MultiLinkSyncImpl(app, new HTTPClientImpl(), new FixedBuilder(closed, UP)).get("/online", null, null, online);
        // With the network up, the failed connection moves on to UP.
        assertEquals(200, online.response.getCode());

        // With the network marked down, the connection error ends the request instead of failing
        // over.
        OpsServiceTestSupport.setNetworkAvailable(app, false);
        Capture offline = new Capture();
        new MultiLinkSyncImpl(app, new HTTPClientImpl(), new FixedBuilder(closed, UP)).get("/offline", null, null, offline);
        assertNotNull(offline.exception);
        // UP was never tried.
        assertTrue(StandInServer.received("/ops/up/offline").isEmpty());
    }

    // With one prefix left there is no failover, so the client's own retry is on.
    @Test
    public void singlePrefixUsesTheClientRetry() throws Exception {
        String key = UUID.randomUUID().toString();
        Capture capture = new Capture();

        // The only prefix is the server base, so the path names the flaky route; its first answer
        // fails and the client's retry gets the 200.
        new MultiLinkImpl(app, new HTTPClientImpl(), new FixedBuilder(StandInServer.BASE_URL))
                .get("/ops/flaky", Collections.singletonMap("key", key), null, capture);

        capture.await();
        assertEquals(200, capture.response.getCode());
    }

    /** A builder with fixed prefixes that records the picks. */
    private static class FixedBuilder extends ServiceURLBuilder {
        /**
         * Picks in the order the link made them; empty when none was made.
         */
        final List<LinkInfo> picks = new ArrayList<>();

        FixedBuilder(String... prefixes) {
            List<LinkInfo> links = new ArrayList<>();
            for (String prefix : Arrays.asList(prefixes)) {
                links.add(new LinkInfo(prefix));
            }
            // Each prefix becomes a LinkInfo built from the string alone.
            setPrefixes(links);
        }

        @Override
        public void setPickPrefix(Context context, LinkInfo link) {
            picks.add(link);
        }
    }
}
