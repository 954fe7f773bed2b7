/*
 * Exercises CDNUploaderImpl against StandInServer. A logged-in guest uploads a file written to the
 * cache directory, and the test reads the stored bytes and shelf time back through FeatureRoutes
 * by the key cut from the returned URL. Upload collects the listener's outcome in one reference: a
 * URL string on success or the GPCException on failure. The second test covers the failures (no
 * player, a missing file, a signature the storage refuses), each checked by its error codes.
 */
package com.garbelix.sdk.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.storage.bean.GPCStorageFile;
import com.garbelix.sdk.storage.bean.GPCStorageShelfTime;
import com.garbelix.sdk.storage.listener.GPCCDNUploaderListener;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.FeatureRoutes;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CDNUploaderImplTest {

    /** The URL of the uploaded file, or the error. */
    private static class Upload implements GPCCDNUploaderListener {
        /**
         * Holds either a String or a GPCException; await returns as soon as either callback has
         * set it, so any non-null value ends the wait.
         */
        final AtomicReference<Object> result = new AtomicReference<>();
        boolean started;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onProgress(long progress, long total) {
        }

        @Override
        public void onSuccess(String url) {
            result.set(url);
        }

        @Override
        public void onFailure(GPCException exception) {
            result.set(exception);
        }

        /**
         * Polls through AccountTestSupport.await until a result exists; callers cast it to the
         * type they expect, so an unexpected outcome fails as a ClassCastException.
         */
        Object await() throws InterruptedException {
            AccountTestSupport.await(() -> result.get() != null);
            return result.get();
        }
    }

    /**
     * Cuts the base URL and "/statics-global/" off by length without checking them, so BASE_URL +
     * "/statics-global/abc.mp4" gives "abc.mp4", and a shorter URL throws
     * StringIndexOutOfBoundsException.
     */
    private static String keyOf(String url) {
        return url.substring((StandInServer.BASE_URL + "/statics-global/").length());
    }

    /**
     * Writes content as UTF-8 into the app's cache directory, replacing any earlier file of the
     * same name.
     */
    private static File file(String name, String content) throws Exception {
        File file = new File(ModulesManager.getContext().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aFileIsUploadedToTheCDNAndKeptForGoodOrForItsShelfTime() throws Exception {
        AccountTestSupport.start();
        AccountTestSupport.loginNewGuest();
        File replay = file("replay.mp4", "replay frames");

        Upload forGood = new Upload();
        // With an empty name and sign, the key is expected under GAME_ID with the .mp4 extension,
        // and the shelf time is "never_expires".
        new CDNUploaderImpl().upload(new GPCStorageFile(replay.getPath(), "", ""), forGood);
        String url = (String) forGood.await();
        assertTrue(forGood.started);
        String key = keyOf(url);
        assertTrue(key, key.startsWith(AccountTestSupport.GAME_ID + "/") && key.endsWith(".mp4"));
        assertArrayEquals("replay frames".getBytes(StandardCharsets.UTF_8), FeatureRoutes.storedFile(key));
        assertEquals("never_expires", FeatureRoutes.shelfTime(key));

        Upload forEightDays = new Upload();
        new CDNUploaderImpl().upload(new GPCStorageFile(replay.getPath(), "clip.mp4", ""), GPCStorageShelfTime.EIGHT_DAYS, forEightDays);
        assertEquals("8", FeatureRoutes.shelfTime(keyOf((String) forEightDays.await())));
    }

    @Test
    public void anUploadNeedsAPlayerAFileAndAGoodSign() throws Exception {
        AccountTestSupport.start();
        File replay = file("replay.mp4", "replay frames");

        // Without a player there is no web SSO token to upload with.
        Upload noPlayer = new Upload();
        new CDNUploaderImpl().upload(new GPCStorageFile(replay.getPath(), "", ""), noPlayer);
        GPCException noToken = (GPCException) noPlayer.await();
        assertEquals("400201", noToken.getCode());
        assertEquals("115004", noToken.getBaseErrorCode());

        AccountTestSupport.loginNewGuest();
        CDNUploaderImpl uploader = new CDNUploaderImpl();
        Upload noFile = new Upload();
        // prepare and perform split the upload; prepare is given a path that does not exist, and
        // perform reports 400206 to the listener.
        uploader.perform(uploader.prepare(new File(replay.getParent(), "missing.mp4").getPath()), noFile);
        assertEquals("400206", ((GPCException) noFile.await()).getCode());

        // A signature the storage does not accept is its refusal.
        Upload badSign = new Upload();
        uploader.upload(new GPCStorageFile(replay.getPath(), "clip.mp4", "not-the-sign"), badSign);
        GPCException refused = (GPCException) badSign.await();
        assertEquals("400204", refused.getCode());
        assertEquals("10004", refused.getUnderlyingException().getBaseErrorCode());
    }
}
