/*
 * Checks thumbnail loading and the photo-selector controllers under Robolectric. Before each test,
 * English strings are set up through I18NHelper and MediaFixture installs the in-memory
 * MediaStore; I18NHelper is torn down after each test. The thumbnail test adds ImageViews to an
 * activity's window, starts loadThumbnailAsync, and pumps the main looper with
 * MediaFixture.waitFor until the posted result appears. The controller test reads albums and
 * videos straight from the fixture's rows. Helpers build a JPEG with an EXIF block, add views to
 * the window, and read which drawable resource a view was created from.
 */
package com.garbelix.photoselector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.photoselector.MediaFixture;
import com.garbelix.photoselector.controller.AlbumController;
import com.garbelix.photoselector.controller.VideoController;
import com.garbelix.photoselector.model.AlbumModel;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        I18NHelper.init(app, MediaFixture.ENGLISH_GAME);
        MediaFixture.install();
    }

    @After
    public void tearDown() {
        // Undoes the init in setUp so that state is not carried into the next test.
        I18NHelper.destroy();
    }

    // Job: a thumbnail is loaded in the background (a photo turned by its EXIF through the image
    // loader), shown, and kept for the next time; a video without one shows the failed icon.
    @Test
    public void thumbnailsAreLoadedShownAndKept() throws Exception {
        PhotoModel turned = new PhotoModel();
        turned.setType("image");
        turned.setId(21);
        // Id 21 has no row and no content in the fake provider, so in this test the file path is
        // the image's only source.
        turned.setAbsoluteFileSystemPath(turnedJpeg(new File(folder.getRoot(), "turned.jpg")).getAbsolutePath());
        // Shown views are in a window: their posted updates run.
        FrameLayout window = new FrameLayout(app);
        // setup() drives the activity through to resumed, so views added to the window afterwards
        // are attached and their posted work runs when the looper idles.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(window);
        final ImageView image = view(window);
        // Initialised before the first load.
        ImageLoaderHelper.initImageLoader(app);
        ThumbnailUtils.loadThumbnailAsync(app, new Size(32, 32), turned, image);
        // Straight after the call, before any background work finishes, the view holds the loading
        // placeholder.
        assertEquals(R.drawable.ops_a_ic_tsh_loading, createdFrom(image));
        // waitFor does not fail by itself after about 5 s; if no bitmap arrives, the cast on the
        // next line throws instead.
        MediaFixture.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();

        ImageView again = view(window);
        ThumbnailUtils.loadThumbnailAsync(app, new Size(32, 32), turned, again);
        // The same Bitmap object is checked at once, with no waiting, so the second load must have
        // been served synchronously from the kept copy.
        assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());

        // No CONTENT entry exists for any video id here, so the fake provider's openFile throws
        // FileNotFoundException for this clip.
        PhotoModel clip = new VideoController(app).getCurrent().get(0);
        final ImageView video = view(window);
        ThumbnailUtils.loadThumbnailAsync(app, new Size(32, 32), clip, video);
        MediaFixture.waitFor(() -> createdFrom(video) == R.drawable.ops_a_ic_tsh_loadfailed);
        // Asserted again because waitFor returns quietly on timeout.
        assertEquals(R.drawable.ops_a_ic_tsh_loadfailed, createdFrom(video));
    }

    /** A JPEG whose EXIF says "turned 90 degrees" (orientation 6). */
    private static File turnedJpeg(File file) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] body = jpeg.toByteArray();
        byte[] tiff = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0};
        // The APP1 length counts its own two length bytes, the six-byte "Exif\0\0" header and the
        // TIFF block: 2 + 6 + 27 = 35.
        int length = 2 + 6 + tiff.length;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // SOI marker, then the APP1 marker, then the length big-endian; the byte casts keep
            // the low 8 bits, so 35 is written as 0x00, 0x23.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
            out.write(new byte[]{'E', 'x', 'i', 'f', 0, 0});
            out.write(tiff);
            // Skips the compressed body's own two-byte SOI marker, since one was already written
            // ahead of the EXIF segment.
            out.write(body, 2, body.length - 2);
        }
        return file;
    }

    private static ImageView view(FrameLayout window) {
        ImageView view = new ImageView(window.getContext());
        window.addView(view);
        return view;
    }

    private static int createdFrom(ImageView view) {
        // 0 means the view shows no drawable; otherwise the Robolectric shadow reports the
        // resource id the drawable was inflated from.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    // Job: the controllers' album queries: an album is one bucket without gifs or empty images;
    // the album list skips images under 10 KB; videos must be mp4 files.
    @Test
    public void controllersReadAlbumsAndVideos() {
        AlbumController albums = new AlbumController(app);
        // Of the three Camera images only beach qualifies: broken has size 0 and anim is a gif.
        List<PhotoModel> camera = albums.getAlbum("Camera");
        assertEquals(1, camera.size());
        assertEquals("beach.png 20000", camera.get(0).getName() + " " + camera.get(0).getSize());

        Map<String, AlbumModel> list = albums.getAlbums();
        assertEquals(1, list.get("Camera").getCount());
        // Screenshots' only image is 5,000 bytes, under the 10 KB cut, so that bucket is missing
        // and the recent list counts only beach.
        assertEquals(1, list.get("Recent pictures").getCount());
        assertTrue(!list.containsKey("Screenshots"));

        VideoController videos = new VideoController(app);
        // Of the two Camera videos, old is dropped because its path does not end in .mp4; clip
        // remains, and its URI ends with its id, 11.
        List<PhotoModel> clips = videos.getAlbum("Camera");
        assertEquals(1, clips.size());
        assertEquals("clip.mp4 content://media/external/video/media/11", clips.get(0).getName() + " " + clips.get(0).getUri());
        assertEquals(1, videos.getAlbums().get("Camera").getCount());
    }
}
