/*
 * Feeds ADM push messages, built as intent extras, into a game subclass of GPCADMIntentService and
 * checks the notifications and broadcasts that follow. It also marks opened messages through
 * GPCMessageMarker. start() registers LaunchActivity as the package's launcher entry, which the
 * first two tests expect as the target of a notification tap. notifications() and
 * messageBroadcasts() read what the shadow notification manager and application recorded. Messages
 * reach the service through a started command or a direct onMessage call.
 */
package com.garbelix.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.standin.PushRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPCADMIntentServiceTest {

    /** The app's ADM receiver, as the game writes it. */
    public static class GameADMService extends GPCADMIntentService {
        @Override
        public int notificationIcon(Context context) {
            return android.R.drawable.stat_notify_chat;
        }

        @Override
        public String notificationTitle(Context context) {
            return "Magic Card Deluxe";
        }
    }

    /** The app's launch activity, which opened notifications go to. */
    public static class LaunchActivity extends Activity {
    }

    /**
     * Adds LaunchActivity with a MAIN/LAUNCHER filter to the shadow package manager before any
     * message is handled.
     */
    private static Application start() throws Exception {
        Application app = AccountTestSupport.start();
        ComponentName launch = new ComponentName(app, LaunchActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launch);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launch, filter);
        return app;
    }

    /**
     * The base message: text in "msg", id in "m_qid" and "m_display" set to "1". Tests add layout
     * or CRM keys on top.
     */
    private static Bundle message(String messageId, String msg) {
        Bundle message = new Bundle();
        message.putString("msg", msg);
        message.putString("m_qid", messageId);
        message.putString("m_display", "1");
        return message;
    }

    private static List<Notification> notifications(Application app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static List<Intent> messageBroadcasts(Application app) {
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only broadcasts with this exact action string, dropping any other intents the
            // application broadcast.
            if ("action.GPCNotification_message_rceiver".equals(intent.getAction())) {
                broadcasts.add(intent);
            }
        }
        return broadcasts;
    }

    @Test
    public void aPushedMessageIsShownAndItsOpeningIsMarkedReadOnce() throws Exception {
        Application app = start();

        // Delivered through startCommand, so handling may finish off the test thread. The wait
        // below holds until exactly one notification exists before it is read.
        Robolectric.buildService(GameADMService.class, new Intent().putExtras(message("q-adm-1", "Your energy is full")))
                .create().startCommand(0, 1);
        AccountTestSupport.await(() -> notifications(app).size() == 1);

        Notification notification = notifications(app).get(0);
        assertEquals("1", notification.getChannelId());
        assertEquals("Magic Card Deluxe", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent broadcast = messageBroadcasts(app).get(0);
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("q-adm-1", broadcast.getStringExtra("m_qid"));
        // The app was not running when the message came.
        assertEquals("2", broadcast.getStringExtra("m_state"));

        // The player taps it: the launch activity hands its intent to the marker.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());
        GPCMessageMarker.onMessageUpdateState(app, opened);
        // Polls the server-side state of this message until it reads "3" after the marker handles
        // the tap intent.
        AccountTestSupport.await(() -> "3".equals(PushRoutes.messageState("q-adm-1")));
        // The same intent again (the activity re-created) is no new opening.
        assertEquals("", opened.getStringExtra("messageId"));
        assertEquals("0", opened.getStringExtra("messageState"));
    }

    @Test
    public void aLayoutMessageShowsItsOwnTitleAndButtonAndItsOpeningRemovesIt() throws Exception {
        Application app = start();
        Bundle message = message("q-adm-2", "A new card pack");
        message.putString("ex_layout", "3");
        message.putString("ex_title", "Card pack");
        message.putString("ex_content", "Open it today");
        message.putString("ex_button_name", "Open");
        message.putString("ex_button_extra", "pack=12");
        message.putString("extra", "shop");

        // onMessage is called directly on the created service, so the notification is read right
        // away without waiting.
        Robolectric.buildService(GameADMService.class).create().get().onMessage(new Intent().putExtras(message));

        Notification notification = notifications(app).get(0);
        assertEquals("Card pack", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open it today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Open", notification.actions[0].title.toString());
        // The button's intent carries ex_button_extra under "extra", while the content intent
        // below carries the message's own "extra".
        assertEquals("pack=12", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("extra"));

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("shop", opened.getStringExtra("extra"));
        GPCMessageMarker.onMessageUpdateState(app, opened);
        // Opening a layout message also cancels its notification; the server-side state is awaited
        // afterwards.
        assertTrue(notifications(app).isEmpty());
        AccountTestSupport.await(() -> "3".equals(PushRoutes.messageState("q-adm-2")));
    }

    @Test
    public void messagesForTheAppItselfAreOnlyBroadcast() throws Exception {
        Application app = start();
        // One service instance handles all three messages, so the metadata change below affects
        // only the last one.
        GameADMService service = Robolectric.buildService(GameADMService.class).create().get();

        // Customer service messages carry their CRM info; a message without text has nothing to show.
        Bundle crm = message("q-adm-3", "A reply to your ticket");
        crm.putString("m_crm", "{\"ticket\":7}");
        service.onMessage(new Intent().putExtras(crm));
        service.onMessage(new Intent().putExtras(message("q-adm-4", "")));
        // The app that declares it shows messages itself.
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.garbelix.sdk.push.CUSTOM_HANDLE", true);
        // Writes the flag into the shadow package info only after the first two messages have been
        // handled without it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        service.onMessage(new Intent().putExtras(message("q-adm-5", "Daily reward")));

        // All three messages are broadcast in arrival order, so index 0 is the CRM message. None
        // of them produced a notification.
        assertEquals(3, messageBroadcasts(app).size());
        assertEquals("{\"ticket\":7}", messageBroadcasts(app).get(0).getStringExtra("m_crm"));
        assertTrue(notifications(app).isEmpty());
    }
}
