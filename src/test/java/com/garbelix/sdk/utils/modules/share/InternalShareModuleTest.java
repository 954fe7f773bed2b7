/*
 * Shares an image through the ModulesManager's share module, using a URL served by StandInServer.
 * On success, the image is downloaded and an ACTION_SEND intent is started that carries the text
 * and a content URI from the app's FileProvider. On a failed download the listener gets a message
 * and no activity starts. The share helper turns the asynchronous listener into a return value by
 * running the main looper while it waits.
 */
package com.garbelix.sdk.utils.modules.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InternalShareModuleTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must be running before init, because every share downloads its image from
        // StandInServer.BASE_URL.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        ModulesManager.init(app, new GPCConfiguration("10250101021"));
    }

    @Test
    public void sharesTheDownloadedImageWithTheMessage() throws Exception {
        // Registers a FileProvider under the package name plus ".gpc.fileprovider", so the shared
        // URI's authority resolves and the query below can read the file's name and size.
        Robolectric.setupContentProvider(FileProvider.class, app.getPackageName() + ".gpc.fileprovider");

        // A null return means onSuccess was called; a failure would return its message instead.
        assertNull(share(StandInServer.BASE_URL + "/web/res/share.png"));

        // The started activity carries the ACTION_SEND intent in its EXTRA_INTENT extra, the way a
        // chooser intent wraps the intent it offers.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".gpc.fileprovider", stream.getAuthority());
        try (Cursor cursor = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("share.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The server answers this path with the body "resource share.png", so the shared file
            // must be exactly those 18 bytes.
            assertEquals("resource share.png".length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void failedDownloadIsReportedAndNothingIsShared() throws Exception {
        // The missing path makes the download fail, so the share reports that failure through
        // onFailed.
        String failure = share(StandInServer.BASE_URL + "/web/missing/share.png");

        assertTrue(failure, failure.startsWith("701001"));
        // No started activity means the send intent was never launched after the failed download.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Shares and waits (at most 10 s): null on success, else the failure message. */
    private String share(String url) throws InterruptedException {
        // A one-element array lets the anonymous listener hand its message back to this method.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        ModulesManager.shareModule().shareImage("look", url, new OnShareResultListener() {
            @Override
            public void onFailed(String message) {
                result[0] = message;
                done.countDown();
            }

            @Override
            public void onSuccess() {
                done.countDown();
            }
        });
        // The callbacks may be posted to the main looper, so it is idled on each round. The loop
        // waits at most 200 × 50 ms, about 10 s.
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        // If neither callback ran in time, the test fails and names the URL.
        assertEquals("no answer from " + url, 0, done.getCount());
        return result[0];
    }
}
