/*
 * Robolectric tests of the two preview screens: PhotoPreviewActivity, opened with one "PlayUri",
 * and MixedPreviewActivity, opened either with a serialized photo list or with an album name.
 * Before each test setUp starts I18NHelper in English and installs MediaFixture's media, and
 * tearDown destroys I18NHelper after it. Each test builds the activity, reads its counter and
 * select button through findViewById, and polls with MediaFixture.waitFor where content loads in
 * the background. It then clicks select and checks the result code, the result intent and that the
 * activity is finishing.
 */
package com.garbelix.photoselector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.photoselector.FakeMediaProvider;
import com.garbelix.photoselector.MediaFixture;
import com.garbelix.photoselector.controller.AlbumController;
import com.garbelix.photoselector.model.PhotoModel;
import com.photoselectorforts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {

    /**
     * Gives each test a fresh directory for the files FakeMediaProvider writes, removed again when
     * the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The English setup is what the "OK" label check in the first test relies on.
        I18NHelper.init(app, MediaFixture.ENGLISH_GAME);
        MediaFixture.install();
    }

    @After
    public void tearDown() {
        // Destroying the helper lets the next test's init start from a fresh state rather than
        // stacking on this one.
        I18NHelper.destroy();
    }

    /**
     * The image is the preview widget's child at index 0, so this cast holds only while
     * PhotoPreview keeps an ImageView first.
     */
    private static ImageView image(Activity activity) {
        return (ImageView) ((PhotoPreview) activity.findViewById(R.id.view_photo_preview)).getChildAt(0);
    }

    // Job: PhotoPreviewActivity shows the one medium of "PlayUri", with no page counter.
    @Test
    public void photoPreviewShowsTheOneItem() throws Exception {
        // Registers medium 1 as an image stored under the temporary folder; the later width check
        // expects the 40 passed here.
        FakeMediaProvider.content(1, folder.getRoot(), 40, 30);
        Intent intent = new Intent(app, PhotoPreviewActivity.class).putExtra("PlayUri", "content://media/external/images/media/1");
        final PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.tv_percent_app).getVisibility());
        assertEquals("OK", ((TextView) activity.findViewById(R.id.bt_select)).getText().toString());
        // The bitmap arrives asynchronously, and until it does the drawable is not a
        // BitmapDrawable, so the cast below would fail without this wait.
        MediaFixture.waitFor(() -> image(activity).getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image(activity).getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.bt_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    // Job: MixedPreviewActivity opens at the given position of the list, pages with a swipe
    // (not past the end) and returns the shown item.
    @Test
    public void mixedPreviewPagesAndReturnsTheShownItem() {
        // The fixture's current album holds two items, which is why the counter reads "1/2" at
        // position 0.
        List<PhotoModel> photos = new AlbumController(app).getCurrent();
        Intent intent = new Intent(app, MixedPreviewActivity.class)
                .putExtra("photos", (Serializable) new ArrayList<>(photos)).putExtra("position", 0);
        MixedPreviewActivity activity = Robolectric.buildActivity(MixedPreviewActivity.class, intent).setup().get();
        TextView percent = activity.findViewById(R.id.tv_percent_app);
        // The counter shows position plus one over the list size: position 0 of 2 gives "1/2".
        assertEquals("1/2", percent.getText().toString());

        View preview = activity.findViewById(R.id.view_photo_preview);
        swipeLeft(preview);
        assertEquals("2/2", percent.getText().toString());
        swipeLeft(preview);
        // A second swipe on the last page leaves the counter at "2/2", so paging neither wraps nor
        // runs past the end.
        assertEquals("2/2", percent.getText().toString());

        activity.findViewById(R.id.bt_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<PhotoModel> chosen = (List<PhotoModel>) shadowOf(activity).getResultIntent().getSerializableExtra("photos");
        // After one swipe the shown item is photos.get(1), and it comes back as the only entry
        // needed, at index 0 of the result list.
        assertEquals(photos.get(1).getUri(), chosen.get(0).getUri());
        assertTrue(activity.isFinishing());
    }

    // An album name opens that album (read in the background); the recent label the recent media.
    @Test
    public void mixedPreviewLoadsTheNamedAlbum() throws Exception {
        // With "album" given, the list is read from that album rather than from a "photos" extra,
        // and position 1 opens on its second item.
        Intent intent = new Intent(app, MixedPreviewActivity.class).putExtra("album", "Camera").putExtra("position", 1);
        final MixedPreviewActivity activity = Robolectric.buildActivity(MixedPreviewActivity.class, intent).setup().get();
        final TextView percent = activity.findViewById(R.id.tv_percent_app);
        // The album loads off the main thread, so the counter is empty until it is done; reading
        // it earlier would fail the check below.
        MediaFixture.waitFor(() -> percent.getText().length() > 0);
        // Camera: beach and the video clip (the gif, the empty image and the non-mp4 are left out).
        assertEquals("2/2", percent.getText().toString());
        assertNotNull(activity.photos);
        assertEquals("beach.png", activity.photos.get(1).getName());
    }

    /**
     * Drags 250 pixels leftward along y 100 (down at 300, move to 200, up at 50) over 20 ms, with
     * every event sharing down time t so they form one gesture.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 100, 0));
    }
}
