/*
 * Tests GPCEasyPermission on media permissions with a Robolectric activity.
 * requestMediaPermissionImmediately either asks the system or reports straight away, and
 * handlePermissionResult sorts the system's answer into the listener's four callbacks. Every
 * callback is logged in told as its kind plus its permission list, and each test compares that log
 * in full. State carries over between calls on one GPCEasyPermission: a denial with no rationale
 * makes the next request open the app settings page.
 */
package com.garbelix.operations.permision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.garbelix.operations.permision.listener.OnRequestPermissionResultHandleListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPCEasyPermissionTest {

    /**
     * Request code for every request and answer; answer imitates the system's reply to a request
     * made with it.
     */
    private static final int CODE = 7;
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String VIDEO = Manifest.permission.READ_MEDIA_VIDEO;

    private Activity activity;
    private final List<String> told = new ArrayList<>();
    private GPCEasyPermission permission;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        permission = new GPCEasyPermission.Builder().requestPermissionResultHandleListener(new OnRequestPermissionResultHandleListener() {
            @Override
            public void onPermissionGranted(Activity a, int requestCode, List<String> perms) {
                told.add("granted " + perms);
            }

            @Override
            public void onPermissionDenied(Activity a, int requestCode, List<String> perms) {
                told.add("denied " + perms);
            }

            @Override
            public void onPermissionDeniedAndNoAsked(Activity a, int requestCode, List<String> perms) {
                told.add("noAsked " + perms);
            }

            @Override
            public void onGotoPermissionSettingPage(Activity a, int requestCode, List<String> perms) {
                told.add("settings " + perms);
            }
        }).build();
    }

    /**
     * Delivers a system result for the image and video permissions, in that order, with the given
     * grant codes.
     */
    private void answer(int images, int video) {
        permission.handlePermissionResult(activity, CODE, new String[]{IMAGES, VIDEO}, new int[]{images, video});
    }

    @Test
    public void theSystemIsAskedAndItsAnswerSorted() {
        permission.requestMediaPermissionImmediately(activity, GPCMediaPermissionType.IMAGE_AND_VIDEO, CODE);
        assertArrayEquals(new String[]{IMAGES, VIDEO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Video's rationale flag is set, so its denial is reported as a plain denial; the granted
        // image is not reported at all.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(VIDEO, true);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // An answer to no request (or to another) is not told.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        assertEquals("[denied [" + VIDEO + "]]", told.toString());
    }

    @Test
    public void refusedForGoodLeadsToTheSettingsPageNextTime() {
        permission.requestMediaPermissionImmediately(activity, GPCMediaPermissionType.IMAGE_AND_VIDEO, CODE);
        // Both are denied with no rationale flag, so both are reported through
        // onPermissionDeniedAndNoAsked.
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        // Asking for images after that opens the app settings page instead of asking the system.
        permission.requestMediaPermissionImmediately(activity, GPCMediaPermissionType.ONLY_IMAGE, CODE);

        assertEquals("[noAsked [" + IMAGES + ", " + VIDEO + "], settings [" + IMAGES + "]]", told.toString());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void grantedImagesAreFullAccessToImagesOnly() {
        // The image permission is granted beforehand, so the request reports granted without any
        // system answer being delivered.
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);

        permission.requestMediaPermissionImmediately(activity, GPCMediaPermissionType.ONLY_IMAGE, CODE);

        assertTrue(permission.isFullAccessImage(activity));
        // Video is not granted, so images and video together are not full access.
        assertEquals(false, permission.isFullAccessImageAndVideo(activity));
        assertEquals("[granted [" + IMAGES + "]]", told.toString());
    }
}
