/*
 * Drives the SDK's media and notification permission flows under Robolectric. The SDK's own
 * dialogs are answered by clicking their buttons, and the system prompt is answered by passing
 * results to handlePermissionResult. Each test builds its flow through permission(), which starts
 * the account support, creates the activity and attaches one dialog configuration and a listener.
 * That listener appends every reported outcome to a shared list, and last() reads the newest one.
 * Steps must come as request, click, answer, because answer() reads the system request that the
 * positive click produced.
 */
package com.garbelix.sdk.permision.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.garbelix.sdk.R;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.permision.listener.OnRequestPermissionResultHandleListener;
import com.garbelix.sdk.permision.ui.GPCPermissionDialogInfo;
import com.garbelix.sdk.permision.ui.GPCPermissionUIConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPCPermissionTest {

    /**
     * answer() compares the requested array element by element, so the media flow must ask for
     * images before video.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    private static final String[] NOTIFICATION = {Manifest.permission.POST_NOTIFICATIONS};

    /** The outcomes the flow reported, oldest first. */
    private final List<String> outcomes = new ArrayList<>();

    /**
     * Each of the four callbacks adds one fixed string and ignores the request code and permission
     * list. Outcomes are therefore told apart only by their text and order.
     */
    private final OnRequestPermissionResultHandleListener listener = new OnRequestPermissionResultHandleListener() {
        @Override
        public void onPermissionGranted(Activity activity, int requestCode, List<String> permissions) {
            outcomes.add("granted");
        }

        @Override
        public void onPermissionDenied(Activity activity, int requestCode, List<String> permissions) {
            outcomes.add("denied");
        }

        @Override
        public void onPermissionDeniedAndNoAsked(Activity activity, int requestCode, List<String> permissions) {
            outcomes.add("denied and not asked");
        }

        @Override
        public void onGotoPermissionSettingPage(Activity activity, int requestCode, List<String> permissions) {
            outcomes.add("settings");
        }
    };

    /**
     * Assigned in permission(), so each test must call that helper before any request, click or
     * answer.
     */
    private Activity activity;

    /**
     * Returns the object it was given, keeping its subclass type so tests can call
     * GPCMediaPermission or GPCNotificationPermission members. One "ask" dialog serves both
     * request dialogs and one "settings" dialog serves both no-asked dialogs. Tests click only by
     * button id.
     */
    private <P extends GPCPermission> P permission(P permission) throws Exception {
        AccountTestSupport.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GPCPermissionUIConfiguration configuration = new GPCPermissionUIConfiguration();
        GPCPermissionDialogInfo ask = new GPCPermissionDialogInfo("Allow?", "Needed to share.", "No", "OK");
        GPCPermissionDialogInfo settings = new GPCPermissionDialogInfo("Denied", "Allow it in the settings.", "No", "Settings");
        configuration.setMediaRequestDialog(ask);
        configuration.setMediaNoAskedDialog(settings);
        configuration.setNotificationRequestDialog(ask);
        configuration.setNotificationNoAskedDialog(settings);
        permission.setUIConfiguration(configuration);
        permission.setRequestPermissionResultHandleListener(listener);
        return permission;
    }

    /** Clicks a button of the SDK's dialog now showing. */
    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(button).performClick();
        // Runs whatever the click posted to the main thread, such as the permission request or the
        // settings launch, before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system answers the last request: every permission granted, or denied (for good when no rationale). */
    private void answer(GPCPermission permission, String[] expected, boolean granted, boolean rationale) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Checks both which permissions the flow asked for and their order.
        assertArrayEquals(expected, request.requestedPermissions);
        int[] results = new int[expected.length];
        for (int i = 0; i < expected.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // A refusal reported with rationale false is Android's "don't ask again" state, which
            // the flows treat apart from a plain refusal.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(expected[i], rationale);
        }
        if (granted) {
            // Granting on the shadow application too makes later permission checks report granted.
            // The dialog-free request near the end of the media test relies on this.
            shadowOf(activity.getApplication()).grantPermissions(expected);
        }
        // The recorded request code is passed back, so it always matches the code given to
        // requestPermission.
        permission.handlePermissionResult(activity, request.requestCode, expected, results);
    }

    private String last() {
        // Throws IndexOutOfBoundsException if nothing has been reported yet.
        return outcomes.get(outcomes.size() - 1);
    }

    @Test
    public void theMediaPermissionIsDeniedDeniedForGoodAndGranted() throws Exception {
        GPCMediaPermission media = permission(new GPCMediaPermission());

        media.requestPermission(activity, 7);
        click(R.id.tv_positive);
        // A first refusal with rationale true comes back as a plain denial.
        answer(media, MEDIA, false, true);
        assertEquals("denied", last());

        // Denied for good: the SDK's dialog leads to the app's settings page.
        media.requestPermission(activity, 7);
        click(R.id.tv_positive);
        // The same refusal with rationale false makes the flow show the settings dialog, whose
        // positive button the next click presses.
        answer(media, MEDIA, false, false);
        click(R.id.tv_positive);
        assertEquals("settings", last());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        media.requestPermission(activity, 7);
        click(R.id.tv_positive);
        // The grant is answered with rationale false, showing that the rationale flag does not
        // matter once results are granted.
        answer(media, MEDIA, true, false);
        assertEquals("granted", last());

        // Once granted, a request answers at once, without a dialog.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        media.requestPermission(activity, 8);
        assertEquals("granted", last());
        // The latest dialog is still the one captured before the request, so no new dialog was
        // built for request code 8.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theNotificationPermissionOffersTheSettingsOnlyAfterRepeatedRefusals() throws Exception {
        GPCNotificationPermission notification = permission(new GPCNotificationPermission());
        // The notification flow is driven with its own constant request code rather than an
        // arbitrary one.
        int code = GPCNotificationPermission.REQUEST_NOTIFICATION_PERMISSION;

        // Denied for good before any recorded denial: a plain denial.
        notification.requestPermission(activity, code);
        click(R.id.tv_positive);
        answer(notification, NOTIFICATION, false, false);
        assertEquals("denied", last());

        // Declining the SDK's dialog records a denial; the next refusal for good is reported as such,
        // and only the one after it offers the settings page.
        notification.requestPermission(activity, code);
        // The negative button ends the flow with no system request, so answer() is not called
        // here.
        click(R.id.tv_negative);
        assertEquals("denied", last());
        notification.requestPermission(activity, code);
        click(R.id.tv_positive);
        answer(notification, NOTIFICATION, false, false);
        assertEquals("denied and not asked", last());
        notification.requestPermission(activity, code);
        click(R.id.tv_positive);
        answer(notification, NOTIFICATION, false, false);
        // The second consecutive refusal for good shows the settings dialog, and this click
        // accepts it.
        click(R.id.tv_positive);
        assertEquals("settings", last());

        // A grant starts the escalation over.
        shadowOf(activity.getApplication()).grantPermissions(NOTIFICATION);
        notification.requestPermission(activity, code);
        assertEquals("granted", last());
        // Revoking the grant and refusing for good again yields "denied" rather than "denied and
        // not asked".
        shadowOf(activity.getApplication()).denyPermissions(NOTIFICATION);
        notification.requestPermission(activity, code);
        click(R.id.tv_positive);
        answer(notification, NOTIFICATION, false, false);
        assertEquals("denied", last());
    }
}
