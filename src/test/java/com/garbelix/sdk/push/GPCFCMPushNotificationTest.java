package com.garbelix.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.push.bean.PushType;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.standin.PushRoutes;
import com.garbelix.standin.StandInServer;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GPCFCMPushNotificationTest {

    /**
     * The server keeps every request, so callers compare against a baseline taken before acting.
     */
    private static int registrations() {
        return StandInServer.received("/common/push/register_device").size();
    }

    /** The push states broadcast to the app so far. */
    private static List<Integer> states(Application app) {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BasePushNotification.PUSH_SERVICE_STATE_ACTION.equals(intent.getAction())) {
                // A broadcast without the extra counts as 0.
                states.add(intent.getIntExtra(BasePushNotification.PUSH_SERVICE_STATE_EXTRA_KEY, 0));
            }
        }
        return states;
    }

    @Test
    public void theTokenIsRegisteredOnceRefreshedAndUnregisteredOnUninitialize() throws Exception {
        Application app = AccountTestSupport.start();
        // The player's session exists before push is initialized.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GOOGLE_PLAY, "3001", "key-3001", true, "1", "", "");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        GPCPushNotificationProfile profile = new GPCPushNotificationProfile(app);
        // Baseline for the registration counts below.
        int sent = registrations();

        // As the game does once it has the player's session (HandlerMisc.onUpdateGrcSession).
        GPCFCMPushNotification push = new GPCFCMPushNotification(app);
        push.initialize("3001");
        // Registration is done once the profile stores the token as the current id.
        AccountTestSupport.await(() -> token.equals(profile.currentRegId()));
        assertEquals(sent + 1, registrations());
        Map<String, String> device = PushRoutes.device(AccountTestSupport.GAME_ID, token);
        assertEquals("3001", device.get("user_id"));
        assertEquals("FCM", device.get("d_type"));
        assertEquals(Arrays.asList(1), states(app));

        // The next start of the game: the server has this registration, so it is not sent again.
        new GPCFCMPushNotification(app).initialize("3001");
        // Runs any pending work so a registration, if one were sent, would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent + 1, registrations());

        // Firebase gives the app a new token, which its messaging service hands on; it replaces the old one.
        MiscFactory.getMobileDeviceService(app).refreshPushToken(PushType.FCM.toString(), "fcm-refreshed-3001");
        AccountTestSupport.await(() -> "fcm-refreshed-3001".equals(profile.currentRegId()));
        // The refresh removes the old token on the server and adds the new one.
        assertNull(PushRoutes.device(AccountTestSupport.GAME_ID, token));
        assertNotNull(PushRoutes.device(AccountTestSupport.GAME_ID, "fcm-refreshed-3001"));

        // The player turns push off: the current token is unregistered.
        push.uninitialize();
        AccountTestSupport.await(() -> profile.currentRegId().isEmpty());
        assertNull(PushRoutes.device(AccountTestSupport.GAME_ID, "fcm-refreshed-3001"));
        // The refresh broadcast a second 1, and uninitialize broadcast 2.
        assertEquals(Arrays.asList(1, 1, 2), states(app));

        // And on again: the device is registered again.
        push.initialize("3001");
        AccountTestSupport.await(() -> token.equals(profile.currentRegId()));
        // Three registrations in all: the first, the refresh and this one (sent + 1 + 1 + 1).
        assertEquals(sent + 3, registrations());
    }
}
