/*
 * Drives ResourceDownloadImpl against StandInServer and counts the requests the server receives to
 * show when a download is served from its cache. A successful download is saved in the given
 * directory under the URL's last path segment and is reused for the same URL. A failure is
 * reported and not cached. A file deleted from disk, or the cache cleared with onDestroy, makes
 * the next call fetch again. The download helper waits for the listener while running the main
 * looper.
 */
package com.garbelix.sdk.utils.modules.share.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadImplTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ModulesManager.init(app, new GPCConfiguration("10250101021"));
        // All downloads go to this subdirectory of the cache dir, which the first test checks as
        // the file's parent.
        dir = new File(app.getCacheDir(), "download-test");
    }

    @Test
    public void downloadsOnceAndServesTheCachedFileAfter() throws Exception {
        String url = StandInServer.BASE_URL + "/web/res/once.png";
        ResourceDownloadImpl download = new ResourceDownloadImpl();

        // Two calls on the same instance and URL: the second should be answered from the cache
        // without a request.
        Result first = download(download, url);
        Result second = download(download, url);

        assertNotNull(first.file);
        assertEquals(first.file, second.file);
        // The file is named after the URL's last path segment, here once.png.
        assertEquals("once.png", first.file.getName());
        assertEquals(dir, first.file.getParentFile());
        // The server's body for this path is "resource once.png", so the file on disk must hold
        // exactly that.
        assertEquals("resource once.png", new String(Files.readAllBytes(first.file.toPath()), StandardCharsets.UTF_8));
        // A single received request proves the second call did not go to the server.
        assertEquals(1, StandInServer.received("/web/res/once.png").size());
    }

    @Test
    public void failureIsReportedAndNothingIsCached() throws Exception {
        String url = StandInServer.BASE_URL + "/web/missing/x.png";
        ResourceDownloadImpl download = new ResourceDownloadImpl();

        Result first = download(download, url);
        // The second call is made only to count requests; both reaching the server shows the
        // failure left nothing cached.
        download(download, url);

        // The failure arrives as a GPCException whose code is compared as a string.
        assertEquals("701001", first.error.getCode());
        assertEquals(2, StandInServer.received("/web/missing/x.png").size());
    }

    @Test
    public void fileGoneFromDiskOrCacheClearedIsDownloadedAgain() throws Exception {
        String url = StandInServer.BASE_URL + "/web/res/again.png";
        ResourceDownloadImpl download = new ResourceDownloadImpl();

        // The first download is request one. Deleting its file must return true, or the next step
        // would not test a missing file.
        assertTrue(download(download, url).file.delete());
        // Request two: the cached entry points at a file that no longer exists, so it is fetched
        // again.
        download(download, url);
        // onDestroy clears the cache, so the following call makes request three even though the
        // file exists again.
        download.onDestroy();
        download(download, url);

        assertEquals(3, StandInServer.received("/web/res/again.png").size());
    }

    private static class Result {
        /**
         * The listener sets file on success or error on failure, then counts down done.
         */
        File file;
        GPCException error;
        final CountDownLatch done = new CountDownLatch(1);
    }

    /** Downloads and waits (at most 10 s) for the answer, running the main looper meanwhile. */
    private Result download(ResourceDownloadImpl download, String url) throws InterruptedException {
        final Result result = new Result();
        download.downloadFile(url, dir.getPath(), new ResourceDownloadListener() {
            @Override
            public void onSuccess(File file) {
                result.file = file;
                result.done.countDown();
            }

            @Override
            public void onFailure(GPCException exception) {
                result.error = exception;
                result.done.countDown();
            }
        });
        // Runs the main looper between 50 ms waits, up to 200 rounds or about 10 s, so callbacks
        // posted to the main thread are delivered.
        for (int i = 0; i < 200 && result.done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result.done.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals("no answer from " + url, 0, result.done.getCount());
        return result;
    }
}
