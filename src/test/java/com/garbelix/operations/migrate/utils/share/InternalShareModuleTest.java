package com.garbelix.operations.migrate.utils.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InternalShareModuleTest {

    private Application app;
    /**
     * One entry per callback, in arrival order; tests compare its toString with the expected
     * sequence.
     */
    private final List<String> results = new ArrayList<>();

    private final OnShareResultListener listener = new OnShareResultListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailed(String message) {
            results.add("failed");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = OpsTestSupport.start();
    }

    /**
     * Notes the size before the call and waits until the listener adds an entry, so each share has
     * finished before the next call or the assertions.
     */
    private void share(String url) throws Exception {
        final int before = results.size();
        ModulesManager.internalShareModule().shareImage("Look at this", url, listener);
        OpsTestSupport.await(() -> results.size() > before);
    }

    // Job: the image is downloaded once and handed to the share sheet as a URI of the app's file
    // provider that names the downloaded file.
    @Test
    public void imageIsDownloadedOnceAndSharedThroughTheFileProvider() throws Exception {
        // A random file name means no earlier test has requested this URL, so the request count
        // for it below belongs to this test alone.
        String url = StandInServer.BASE_URL + "/ops/file/" + UUID.randomUUID() + ".png";

        share(url);
        share(url);

        assertEquals("[success, success]", results.toString());
        // Two shares of one URL make one download, so the second share reuses the file already
        // fetched.
        assertEquals(1, StandInServer.received(url.substring(StandInServer.BASE_URL.length())).size());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".gpc.fileprovider", stream.getAuthority());
        // The read grant lets the app the user picks open the provider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The manifest's provider opens the downloaded file: the stand-in's file is its path, 100 times.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(100 * url.substring(StandInServer.BASE_URL.length()).length(), in.readAllBytes().length);
        }
        try (Cursor cursor = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider reports the URL's last path segment, the random .png name, as the
            // display name.
            assertEquals(url.substring(url.lastIndexOf('/') + 1), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void imageThatCannotBeDownloadedIsNotShared() throws Exception {
        // Clears any activities already started, so the final null check sees only what this share
        // starts.
        shadowOf(app).clearNextStartedActivities();

        share(StandInServer.BASE_URL + "/ops/nothing-here/" + UUID.randomUUID() + ".png");

        assertEquals("[failed]", results.toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
