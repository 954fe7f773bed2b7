/*
 * Checks that posting a time_sync notification through the ModulesManager's notification center
 * makes the SDK send a broadcast to its own package. The broadcast's data extra is JSON that
 * carries the notification's timestamp, its type and an empty metaConfig.
 */
package com.garbelix.sdk.utils.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.notification.GPCNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationSyncModuleTest {

    @Test
    public void timeSyncIsBroadcastToOwnPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModulesManager.init(app, new GPCConfiguration("10250101021"));

        ModulesManager.notificationCenter().postNotification(new GPCNotification("time_sync", 1700000000000L));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is taken, so any broadcast sent before the post does not affect
        // the checks.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE", intent.getAction());
        // A package on the intent limits delivery to that package; here it must be the test app's
        // own name.
        assertEquals(app.getPackageName(), intent.getPackage());
        // The data extra is a JSON string, so it is parsed before its fields are compared.
        JSONObject data = new JSONObject(intent.getStringExtra("data"));
        assertEquals(1700000000000L, data.getLong("serverTimestamp"));
        assertEquals("time_sync", data.getString("_type"));
        assertEquals("", data.getString("metaConfig"));
    }
}
