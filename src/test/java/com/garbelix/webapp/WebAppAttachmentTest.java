/*
 * Drives the attachment flow of the ticket panel end to end. The SDK is initialised against
 * StandInServer, a game Activity asks the ticket service for its panel, and the WebAppActivity
 * that the service starts is built from the recorded intent. The page's UploadMedia.PickupMedia
 * call goes in through WebPage.call, the picker launch is checked, and a picker result with two
 * PhotoModel entries is fed back. WebPage.lastSent sees only the last script the Activity
 * evaluated, so each check first waits with OpsTestSupport.await for the message it expects.
 */
package com.garbelix.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;

import com.garbelix.operations.OperationsSDK;
import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.selector.PhotoSelectorImplActivity;
import com.garbelix.photoselector.FakeMediaProvider;
import com.garbelix.photoselector.MediaFixture;
import com.garbelix.photoselector.model.PhotoModel;
import com.garbelix.standin.OperationsRoutes;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page of the web Activity picks files: the picker opens, the chosen files within the page's
 * size limit are uploaded and the page is told of each.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppAttachmentTest {

    // Job: choosing files returns them to the page and uploads them.
    @Test
    public void chosenFilesAreUploadedAndTheirUrlsGoToThePage() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Initialisation comes before the ticket service is asked for its panel below, with the
        // same game id the other ticket tests use.
        OperationsSDK.sharedInstance().initialize(app, OpsTestSupport.GAME_ID, "2000123");
        MediaFixture.install();
        // Content id 1 is backed by a file in the cache directory.
        // FakeMediaProvider.CONTENT.get(1L) returns that file below, and its bytes are compared
        // with what the server stored.
        FakeMediaProvider.content(1, app.getCacheDir(), 8, 8);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OperationsSDK.sharedInstance().ticketService().showPanel(game);
        // showPanel only starts an Activity, which Robolectric records but does not run, so the
        // panel is built from that recorded intent and gets the extras showPanel put on it.
        WebAppActivity panel = Robolectric.buildActivity(WebAppActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();

        // The parameter gives the upload identifier and token, and the 100000-byte limit that the
        // picked files are checked against.
        WebPage.call(panel, "{\"handler\":\"UploadMedia.PickupMedia\",\"responseHandler\":\"cb1\",\"parameter\":"
                + "{\"identifier\":\"att-7\",\"uploadToken\":\"tok-7\",\"maxSizeInBytes\":100000}}");
        // The call runs on the bridge's own thread, so the picker intent is read only after the
        // cb1 reply shows the call was handled.
        OpsTestSupport.await(() -> "cb1".equals(WebPage.lastSent(panel).optString("handler")));
        Intent picker = shadowOf(panel).getNextStartedActivityForResult().intent;
        assertEquals(PhotoSelectorImplActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is started for a result with type extra "0", and the result below is
        // delivered against this same intent.
        assertEquals("0", picker.getStringExtra("type"));

        File png = FakeMediaProvider.CONTENT.get(1L);
        // small's size is the real file length, which keeps it under 100000. big claims 200000
        // bytes, over the limit, with no file behind id 2.
        PhotoModel small = photo(1, "beach", png.length());
        PhotoModel big = photo(2, "huge", 200000);
        // big comes first in the list. Its refusal is sent at once, while small's upload takes
        // longer, so the last message right after idling is the refusal.
        shadowOf(panel).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("photos", (Serializable) new ArrayList<>(Arrays.asList(big, small))));
        // Runs the main-looper work that handles the picker result, including the immediate
        // refusal message.
        ShadowLooper.idleMainLooper();

        // The file over the limit is refused at once; the other one goes up.
        JSONObject refused = WebPage.lastSent(panel).getJSONObject("parameter");
        assertEquals("huge", refused.getString("name"));
        // The refusal for the file over the limit carries error code 100413.
        assertEquals(100413, refused.getJSONObject("error").getInt("code"));
        // Only the upload answer carries a url, so this waits past the refusal until the upload
        // has finished.
        OpsTestSupport.await(() -> WebPage.lastSent(panel).toString().contains("\"url\""));
        JSONObject uploaded = WebPage.lastSent(panel);
        assertEquals("UploadMedia.OnUploaded", uploaded.getString("handler"));
        JSONObject parameter = uploaded.getJSONObject("parameter");
        assertEquals("att-7", parameter.getString("identifier"));
        assertEquals("beach", parameter.getString("name"));
        assertEquals(0, parameter.getJSONObject("error").getInt("code"));
        // OperationsRoutes.storedFile looks the url up on the server, which proves the uploaded
        // bytes equal the content file byte for byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), OperationsRoutes.storedFile(parameter.getString("url")));
    }

    private static PhotoModel photo(long id, String name, long size) {
        PhotoModel photo = new PhotoModel();
        photo.setId(id);
        photo.setName(name);
        photo.setSize(size);
        photo.setType("image");
        photo.setUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString());
        return photo;
    }
}
