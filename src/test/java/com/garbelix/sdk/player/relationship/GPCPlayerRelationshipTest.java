/*
 * Checks that the player-relationship panel reports its opening, actions and closing to the
 * server, and that server refusals come back as exception codes. report() runs one record call on
 * a fresh GPCPlayerRelationshipImpl with a callback that stores the GPCException, then waits for
 * it. lastReport() reads the form fields of the newest request received on the panel-action path.
 */
package com.garbelix.sdk.player.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.player.relationship.extended.GPCPlayerRelationshipImpl;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCPlayerRelationshipTest {

    /**
     * Lets report() take a lambda choosing which record method to call, so one helper serves all
     * three.
     */
    private interface Report {
        void send(GPCPlayerRelationship relationship, GPCPlayerRelationshipRecordPanelActionCallback callback);
    }

    private static GPCException report(Report report) throws InterruptedException {
        AtomicReference<GPCException> result = new AtomicReference<>();
        report.send(new GPCPlayerRelationshipImpl(), result::set);
        // Success also arrives as a non-null exception, checked with isNone(), so waiting for
        // non-null works for both outcomes. The AtomicReference carries the value from the
        // callback's thread to the waiting test.
        AccountTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private static Map<String, String> lastReport() {
        List<StandInServer.Request> received = StandInServer.received("/player_relationship/panel/action");
        // Reads only the newest request, so each check must follow the report it belongs to.
        return received.get(received.size() - 1).form();
    }

    @Test
    public void openingClosingAndActionsOfThePanelAreReported() throws Exception {
        AccountTestSupport.start();
        String accessKey = AccountTestSupport.loginNewGuest().getAccesskey();

        assertTrue(report((r, c) -> r.recordPanelOpen("player-1", c)).isNone());
        assertEquals("popup", lastReport().get("action"));
        assertEquals("player-1", lastReport().get("player_unique_id"));
        assertEquals(accessKey, lastReport().get("access_token"));

        assertTrue(report((r, c) -> r.recordPanelAction("player-1", "copy", c)).isNone());
        assertEquals("copy", lastReport().get("action"));

        assertTrue(report((r, c) -> r.recordPanelClosed("player-1", c)).isNone());
        assertEquals("close", lastReport().get("action"));
    }

    @Test
    public void aReportTheServerRefusesCarriesItsCode() throws Exception {
        AccountTestSupport.start();
        AccountTestSupport.loginNewGuest();
        // An empty player id is refused with code "10001".
        assertEquals("10001", report((r, c) -> r.recordPanelOpen("", c)).getCode());

        // Replaces the session with one whose key the server does not recognise, so the close
        // report is refused with "910".
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GUEST, "1", "unknown-key", false, "", "", "");
        assertEquals("910", report((r, c) -> r.recordPanelClosed("player-1", c)).getCode());
    }
}
