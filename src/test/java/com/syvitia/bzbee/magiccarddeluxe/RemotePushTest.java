package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.await;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.fields;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.garbelix.operations.OpsTestSupport;
import com.garbelix.standin.PushRoutes;
import com.garbelix.webapp.WebAppActivity;
import com.garbelix.webapp.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Remote pushes reaching the started game through its FCM and ADM services.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

    @Test
    public void anFcmMessageIsShownAndItsTapMarksItRead() throws Exception {
        MagicCardDeluxe activity = GameTestSupport.start();
        // Message 10029 carries two strings, and the host launcher's table names it
        // MsgLocRoleInfo; it is sent before any push so the game already has them when the service
        // runs.
        send(10029, fields().writeString("3070").writeString("pay-key-3070"));

        Robolectric.buildService(FCMMessagingService.class, new Intent().putExtra("from", "sender-1")
                .putExtra("msg", "Your energy is full").putExtra("m_qid", "q-fcm-1").putExtra("m_display", "1"))
                .create().startCommand(0, 1);
        // The notification is looked up by its text because the test does not know its id; await
        // keeps checking until one with that text is posted.
        await(() -> notification("Your energy is full") != null);
        Notification shown = notification("Your energy is full");
        assertEquals("Magic Card Deluxe", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The tap brings the running game to the front with the message.
        activity.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // The test checks only that PushRoutes records the state "3" for q-fcm-1 once the game has
        // handled the tapped Intent.
        await(() -> "3".equals(PushRoutes.messageState("q-fcm-1")));
    }

    @Test
    public void customerServicePushesAreShownByTheirModuleAndReachItsOpenPanel() throws Exception {
        MagicCardDeluxe activity = GameTestSupport.start();
        send(10029, fields().writeString("3080").writeString("pay-key-3080"));
        // 10303 has no fields. The Activity the game starts in answer is built with setup, so the
        // panel is already open when the ticket push arrives.
        send(10303, fields());
        WebAppActivity panel = Robolectric.buildActivity(WebAppActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // A reply to a ticket comes through FCM.
        Robolectric.buildService(FCMMessagingService.class, new Intent().putExtra("msg", "Your ticket has a reply")
                .putExtra("m_web_app", "ticket").putExtra("web_app_payload", "{\"id\":\"T-42\"}"))
                .create().startCommand(0, 1);
        // The panel's last page message must name the WebApp.DidReceiveRemoteNotification handler.
        // Its parameter then holds the push's web_app_payload unchanged, as a string.
        OpsTestSupport.await(() -> "WebApp.DidReceiveRemoteNotification".equals(WebPage.lastSent(panel).optString("handler")));
        assertEquals("{\"id\":\"T-42\"}", WebPage.lastSent(panel).getJSONObject("parameter").getString("payload"));
        // The tap Intent keeps the module name and also carries ticket_id, which holds the "id"
        // value from the payload JSON, T-42 here.
        Intent ticketTap = shadowOf(notification("Your ticket has a reply").contentIntent).getSavedIntent();
        assertEquals("ticket", ticketTap.getStringExtra("m_web_app"));
        assertEquals("T-42", ticketTap.getStringExtra("ticket_id"));

        // A live-chat answer comes through ADM.
        Robolectric.buildService(ADMIntentService.class, new Intent().putExtra("msg", "An agent answered")
                .putExtra("m_web_app", "livechat")).create().startCommand(0, 1);
        await(() -> notification("An agent answered") != null);
        // Only the module extra is checked for the ADM push, because it carried no payload.
        assertEquals("livechat", shadowOf(notification("An agent answered").contentIntent).getSavedIntent()
                .getStringExtra("m_web_app"));
        // Each is shown by its module only.
        assertEquals(2, notifications().size());
    }

    /**
     * Returns every notification still posted on the application's NotificationManager, whichever
     * service posted it.
     */
    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    /**
     * Returns the first notification whose text equals the given text, or null if none matches;
     * String.valueOf means a notification with no text is compared as "null".
     */
    private static Notification notification(String text) {
        for (Notification notification : notifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }
}
