/*
 * Opens PhotoSelectorImplActivity over the media that MediaFixture installs and drives it as a
 * user would: tapping the authorize tip, answering the permission request, picking grid items and
 * confirming. The "type" extra is "1" for the photo-and-video picker and "0" for the image-only
 * one. The grid and album lists fill asynchronously, so the tests wait with MediaFixture.waitFor
 * for the expected adapter counts before reading them. I18NHelper is initialised with an English
 * game before each test and destroyed after it.
 */
package com.garbelix.operations.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.operations.utils.Constant;
import com.garbelix.photoselector.MediaFixture;
import com.garbelix.photoselector.model.AlbumModel;
import com.garbelix.photoselector.model.PhotoModel;
import com.photoselectorforts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectorImplActivityTest {

    /**
     * Image and video permissions, in the order the full picker's result is delivered back to it.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        I18NHelper.init(app, MediaFixture.ENGLISH_GAME);
        MediaFixture.install();
    }

    @After
    public void tearDown() {
        I18NHelper.destroy();
    }

    /**
     * setup takes the activity through create, start and resume, so its views exist when the test
     * reads them.
     */
    private PhotoSelectorImplActivity open(String type) {
        Intent intent = new Intent(app, PhotoSelectorImplActivity.class).putExtra("type", type);
        ActivityController<PhotoSelectorImplActivity> controller = Robolectric.buildActivity(PhotoSelectorImplActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Lists the adapter's items by name, in adapter order, so the grid can be compared with one
     * string.
     */
    private static String names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((PhotoModel) grid.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    // Job: the picker asks for the media permission behind its tip; once granted it lists the
    // recent photos and videos, newest first, and the albums; the chosen media come back.
    @Test
    public void askedThenGrantedListsTheMediaAndReturnsTheChoice() throws Exception {
        PhotoSelectorImplActivity activity = open("1");
        View tip = activity.findViewById(R.id.layout_authorize_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());

        // The tap is what sends the request, using the activity's permission request code.
        tip.performClick();
        assertEquals(Constant.ACTIVITY_RESULT_CODE.REQUEST_CODE_ASK_PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not answer the dialog, so the grant is set on the shadow application
        // and the result is delivered by hand.
        shadowOf(app).grantPermissions(MEDIA);
        activity.onRequestPermissionsResult(Constant.ACTIVITY_RESULT_CODE.REQUEST_CODE_ASK_PERMISSIONS, MEDIA,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, tip.getVisibility());

        final GridView grid = activity.findViewById(R.id.gv_photos_ar);
        final ListView albums = activity.findViewById(R.id.lv_ablum_ar);
        // Three grid items and two albums are what the fixture leaves after filtering; the wait
        // ends once both adapters reach those counts.
        MediaFixture.waitFor(() -> grid.getAdapter().getCount() == 3 && albums.getAdapter().getCount() == 2);
        // The empty image, the gif and the video that is no mp4 are not offered.
        assertEquals("[clip.mp4, shot.jpg, beach.png]", names(grid));
        // The recent album comes first; an album holds the images of 10 KB or more and the mp4s.
        AlbumModel recent = (AlbumModel) albums.getAdapter().getItem(0);
        AlbumModel camera = (AlbumModel) albums.getAdapter().getItem(1);
        assertEquals("Recent pictures", recent.getName());
        assertEquals("Camera 2", camera.getName() + " " + camera.getCount());

        // Clicks position 0, the mp4, then position 2, the png; the returned list keeps that click
        // order.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        activity.findViewById(R.id.bt_ok).performClick();
        // Confirming sets RESULT_OK, returns the chosen PhotoModels under the "photos" extra, and
        // finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<PhotoModel> chosen = (List<PhotoModel>) shadowOf(activity).getResultIntent().getSerializableExtra("photos");
        assertEquals("video content://media/external/video/media/11", chosen.get(0).getType() + " " + chosen.get(0).getUri());
        assertEquals("image content://media/external/images/media/1", chosen.get(1).getType() + " " + chosen.get(1).getUri());
        assertTrue(activity.isFinishing());
    }

    // A refusal keeps the tip; the image-only picker wants the image permission alone and shows
    // no video.
    @Test
    public void refusedKeepsTheTipAndImageModeShowsNoVideo() throws Exception {
        PhotoSelectorImplActivity activity = open("0");
        activity.findViewById(R.id.layout_authorize_tip).performClick();
        // The image-only picker asks for one permission, read back from what was actually
        // requested.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(1, asked.length);
        activity.onRequestPermissionsResult(Constant.ACTIVITY_RESULT_CODE.REQUEST_CODE_ASK_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_authorize_tip).getVisibility());

        final GridView grid = activity.findViewById(R.id.gv_photos_ar);
        // The grid still loads after the refusal, holding the two images and no video.
        MediaFixture.waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("[shot.jpg, beach.png]", names(grid));
    }
}
