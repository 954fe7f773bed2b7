package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.fields;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void remindersOfTheScheduleAreShownEachAsSwitched() throws Exception {
        MagicCardDeluxe activity = GameTestSupport.start();
        Calendar now = Calendar.getInstance();
        // Seconds since midnight, one second back so the shop's refresh is already due at the
        // first check. At 14:30:05 that is 52205 − 1 = 52204; max keeps midnight at 0.
        int secondOfDay = Math.max(0, now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60
                + now.get(Calendar.SECOND) - 1);
        // The shop's refresh times are in the game's time zone; this one is the device's clock now.
        int timeZoneInMinute = -TimeZone.getDefault().getRawOffset() / 60000;

        // The player turns the shop reminder off, then the game sends its schedule: energy full,
        // the shop refreshing now, the tower filling every minute, a guild battle starting now.
        send(10091, fields().writeInt(10002).writeBoolean(false));
        send(10090, fields()
                .writeInt(100).writeInt(100).writeInt(300).writeInt(5)
                .writeString("Energy is full").writeString("The shop has new cards").writeInt(timeZoneInMinute)
                .writeInt(1).writeIntArray(new int[]{secondOfDay})
                .writeInt(0).writeInt(10).writeInt(60).writeInt(5).writeString("The tower has room")
                .writeString("The guild battle begins").writeInt(1).writeIntArray(new int[]{0}));

        // Android runs the service with what the game started it with, before its first check.
        PushService service = Robolectric.buildService(PushService.class).get();
        // Each of the two messages started the service once. Their intents are handed over in the
        // order sent, with start ids 1 and 2.
        service.onCreate();
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        awaitTick();

        assertEquals("Energy is full", text(manager, 10001));
        assertNull(notification(manager, 10002));
        assertNull(notification(manager, 10003));
        assertEquals("The guild battle begins", text(manager, 10004));
        assertEquals("Magic Card Deluxe",
                notification(manager, 10001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Android 8 and later show only a notification posted to a channel that exists.
        assertNotNull(manager.getNotificationChannel(notification(manager, 10001).getChannelId()));

        // The player turns the shop reminder on again. An hour later Android starts the service anew
        // (no intent): the tower has filled one step and the shop still refreshes now; the energy
        // reminder waits a day, the battle has begun.
        send(10091, fields().writeInt(10002).writeBoolean(true));
        // Turning the shop back on starts the service again. It must be delivered before the
        // service is destroyed.
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 3);
        service.onDestroy();
        // Cleared so that only the second service's notifications are seen below.
        manager.cancelAll();
        SharedPreferences preferences = activity.getSharedPreferences("ServicePreference", Context.MODE_PRIVATE);
        PushServiceTask task = PushServiceTask.fromJsonString(
                preferences.getString(PushService.PUSH_SERVICE_TASK, null));
        // Moving the last sync back an hour (3,600,000 ms) stands in for the hour passing.
        task.mLastSynDate -= 3600 * 1000L;
        // commit writes at once, so the new service reads the moved date in onCreate.
        preferences.edit().putString(PushService.PUSH_SERVICE_TASK, task.toJsonString()).commit();
        service = Robolectric.buildService(PushService.class).get();
        service.onCreate();
        // A null intent is how Android restarts a service with nothing new; the saved task drives
        // it.
        service.onStartCommand(null, 0, 4);
        awaitTick();

        assertNull(notification(manager, 10001));
        assertEquals("The shop has new cards", text(manager, 10002));
        assertEquals("The tower has room", text(manager, 10003));
        assertNull(notification(manager, 10004));
    }

    /** The service's first check runs as it is created, off the main thread. */
    private static void awaitTick() throws InterruptedException {
        // The pause lets the background check finish. Idling the main looper then runs what it
        // posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification(NotificationManager manager, int id) {
        return shadowOf(manager).getNotification(id);
    }

    private static String text(NotificationManager manager, int id) {
        return notification(manager, id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
