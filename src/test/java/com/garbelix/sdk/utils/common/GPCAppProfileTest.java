/*
 * Robolectric tests of GPCAppProfile's stored creation and login dates and of the notifications
 * posted on first start and first login. The first test listens for both notifications while the
 * SDK is initialised twice and two logins are recorded. It then expects each notification exactly
 * once, FIRST_START_UP before FIRST_LOGIN.
 */
package com.garbelix.sdk.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.utils.modules.ModulesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPCAppProfileTest {

    @Test
    public void firstStartAndFirstLoginArePostedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> posted = new ArrayList<>();
        GPCNotificationCenter.Observer observer = new GPCNotificationCenter.Observer() {
            @Override
            public void onNotification(GPCNotification notification) {
                posted.add(notification.getName());
            }
        };
        // One observer records names in arrival order for both notifications.
        ModulesManager.notificationCenter().addObserver("FIRST_START_UP", observer);
        ModulesManager.notificationCenter().addObserver("FIRST_LOGIN", observer);

        ModulesManager.init(app, new GPCConfiguration("10250101021"));
        // A second init with the same configuration must not post FIRST_START_UP again.
        ModulesManager.init(app, new GPCConfiguration("10250101021"));
        GPCAppProfile profile = new GPCAppProfile(app);
        profile.updateLastLoginTime();
        // A second login-time update must not post FIRST_LOGIN again.
        profile.updateLastLoginTime();

        // Observers are removed before asserting, so a failed assertion does not leave them on the
        // shared notification center.
        ModulesManager.notificationCenter().removeObserver("FIRST_START_UP", observer);
        ModulesManager.notificationCenter().removeObserver("FIRST_LOGIN", observer);
        assertEquals(2, posted.size());
        assertEquals("FIRST_START_UP", posted.get(0));
        assertEquals("FIRST_LOGIN", posted.get(1));
        assertNotNull(profile.getCreateAtTime());
        assertNotNull(profile.getLastLoginTime());
    }

    @Test
    public void nothingStoredReadsAsNoDate() {
        GPCAppProfile profile = new GPCAppProfile(RuntimeEnvironment.getApplication());
        // Nothing has been stored for this application yet, so the creation time reads as null.
        assertEquals(null, profile.getCreateAtTime());
        profile.initialize();
        // A profile built after initialize finds the stored state and reports that it was not
        // initialised just now.
        assertFalse(new GPCAppProfile(RuntimeEnvironment.getApplication()).isInitializedJustNow());
    }
}
