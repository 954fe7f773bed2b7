/*
 * Checks that JECHelper.value builds device information JSON from a running Activity, with app_id
 * equal to its package name, the model from Build.MODEL and a positive screen dpi.
 */
package com.garbelix.sdk.jarvis.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JECHelperTest {

    @Test
    public void deviceInfoIsFilled() throws Exception {
        // setup() drives the Activity through its lifecycle before it is read.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        JSONObject json = JECHelper.value(activity, activity);

        assertEquals(activity.getPackageName(), json.getString("app_id"));
        assertEquals(Build.MODEL, json.getString("device_model_name"));
        assertTrue(json.getInt("screen_dpi_number") > 0);
    }
}
