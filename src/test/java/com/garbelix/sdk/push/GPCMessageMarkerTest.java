/*
 * Checks that message-read marks made before the SDK is initialised are stored as legacy tasks and
 * sent to the test server's set_msg_opened route once the SDK starts. The test clears the
 * ModulesManager init flag by reflection and queues two marks. It then starts the SDK twice
 * through AccountTestSupport. marksOf counts requests per message id, which shows that an accepted
 * mark is sent once and dropped from storage, while a refused one stays stored and is sent again
 * on the next start.
 */
package com.garbelix.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.legacytask.LegacyTask;
import com.garbelix.sdk.utils.modules.legacytask.LegacyTaskPersistence;
import com.garbelix.standin.PushRoutes;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GPCMessageMarkerTest {

    /** As in a process whose SDK has not started yet (an earlier test in this JVM started it). */
    private static void sdkNotStarted() throws Exception {
        // The flag is private and static, so it is reached by reflection, and setBoolean takes
        // null as its target. Clearing it makes the marks below see a not-started SDK even when an
        // earlier test in this JVM started one.
        Field inited = ModulesManager.class.getDeclaredField("sInited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
    }

    private static int marksOf(String messageId) {
        int marks = 0;
        // Every recorded request counts, retries included, so a mark sent on two starts gives 2.
        for (StandInServer.Request request : StandInServer.received("/common/push/set_msg_opened")) {
            // The qid form field carries the message id, so marks for other messages are not
            // counted.
            if (messageId.equals(request.form().get("qid"))) {
                marks++;
            }
        }
        return marks;
    }

    @Test
    public void aReadMarkBeforeTheSdkIsUpIsSentOnceItIsAndKeptUntilTheServerTakesIt() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        sdkNotStarted();

        // A notification tapped while the process was woken by the push.
        GPCMessageMarker.markMessageRead(app, "q-legacy-1", "3");
        // One the server refuses.
        GPCMessageMarker.markMessageRead(app, "q-legacy-2", "opened");
        LegacyTaskPersistence tasks = new LegacyTaskPersistence(app);
        // Both marks were stored rather than sent; the server has seen none for the first.
        assertEquals(2, tasks.loadAll().size());
        assertEquals(0, marksOf("q-legacy-1"));

        // Starting the SDK is what drains the stored tasks.
        AccountTestSupport.start();
        AccountTestSupport.await(() -> "3".equals(PushRoutes.messageState("q-legacy-1")));
        // Waits until the accepted task is gone, one task remains and the refused mark has reached
        // the server once.
        AccountTestSupport.await(() -> tasks.loadAll().size() == 1 && marksOf("q-legacy-2") == 1);
        LegacyTask left = tasks.loadAll().get(0);
        assertEquals("MessageRead", left.getName());
        assertEquals("q-legacy-2", new JSONObject(left.getData()).getString("message_read_id"));

        // The next start tries the one that is left again; the one taken is not sent again.
        AccountTestSupport.start();
        // The second start sends the stored mark again, so its count goes from 1 to 2 while the
        // accepted one stays at 1.
        AccountTestSupport.await(() -> marksOf("q-legacy-2") == 2);
        assertEquals(1, marksOf("q-legacy-1"));
        // The refused mark leaves no state on the server, so it stays queued.
        assertNull(PushRoutes.messageState("q-legacy-2"));
    }
}
