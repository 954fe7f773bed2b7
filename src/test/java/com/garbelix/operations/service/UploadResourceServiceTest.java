package com.garbelix.operations.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.service.upload.UploadFileManager;
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ;
import com.garbelix.standin.OperationsRoutes;
import com.garbelix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UploadResourceServiceTest {

    /**
     * 5 × 1024 × 1024 = 5242880 bytes. A file of PART + 1000 bytes therefore needs two parts, the
     * second one 1000 bytes long.
     */
    private static final int PART = 5 * 1024 * 1024;

    private Application app;
    private final List<String> events = new ArrayList<>();
    /**
     * Starts at -1, so it shows whether any progress was reported; only the latest value is kept.
     */
    private final float[] lastProgress = {-1};
    private String url;

    private final UploadResourceService.OnUploadResourceListener listener = new UploadResourceService.OnUploadResourceListener() {
        @Override
        public void onFailure(GPCException e) {
            events.add("failure " + e.getReadableUniqueCode());
        }

        @Override
        public void onFileException(GPCException e) {
            events.add("file " + e.getReadableUniqueCode());
        }

        @Override
        public void onFinished(String finishedUrl) {
            url = finishedUrl;
            events.add("finished");
        }

        @Override
        public void onProgress(float currentProgress) {
            lastProgress[0] = currentProgress;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = OpsTestSupport.start();
    }

    @After
    public void tearDown() {
        OperationsRoutes.setFailingPart(0);
    }

    private UploadFileInfoJ file(String token, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), "pick-" + UUID.randomUUID() + ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // Arguments are id, token, file URI string, name and length; the token is what received
        // searches the request bodies for.
        return new UploadFileInfoJ("id-" + file.getName(), token, Uri.fromFile(file).toString(), file.getName(), bytes.length);
    }

    /**
     * Seeding with the size gives the same content for the same size on every run.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * ISO-8859-1 maps every byte to one char, so binary bodies decode without error and the ASCII
     * token still matches.
     */
    private static List<StandInServer.Request> received(String step, String token) {
        List<StandInServer.Request> list = new ArrayList<>();
        for (StandInServer.Request request : StandInServer.received("/storage/api/c/attachment/" + step)) {
            if (new String(request.body, java.nio.charset.StandardCharsets.ISO_8859_1).contains(token)) {
                list.add(request);
            }
        }
        return list;
    }

    // Job: a small file goes up in one request; the stored file is the picked one.
    @Test
    public void smallFileGoesUpDirectly() throws Exception {
        String token = "token-" + UUID.randomUUID();
        byte[] content = bytes(3000);

        new UploadResourceService(app).uploadFile(file(token, content), "{\"ticket\":1}", listener);
        OpsTestSupport.await(() -> !events.isEmpty());

        assertEquals("[finished]", events.toString());
        assertArrayEquals(content, OperationsRoutes.storedFile(url));
        // Progress ends at 100, so the values are percentages, not fractions.
        assertEquals(100f, lastProgress[0], 0f);
        // One direct upload request and no multipart create were made for this token.
        assertEquals(1, received("upload", token).size());
        assertEquals(0, received("multipart/create", token).size());
    }

    // Job: a large file goes up in 5 MiB parts, each answered with its etag, then completed.
    @Test
    public void largeFileGoesUpInPartsThenCompletes() throws Exception {
        String token = "token-" + UUID.randomUUID();
        byte[] content = bytes(PART + 1000);

        new UploadResourceService(app).uploadFile(file(token, content), "", listener);
        OpsTestSupport.await(() -> !events.isEmpty());

        assertEquals("[finished]", events.toString());
        assertArrayEquals(content, OperationsRoutes.storedFile(url));
        // 5 MiB + 1000 bytes gives two part requests; complete lists them numbered from 1, each
        // with a 32-character etag.
        assertEquals(2, received("multipart/part", token).size());
        JSONArray parts = new JSONObject(received("multipart/complete", token).get(0).bodyString()).getJSONArray("parts");
        assertEquals(2, parts.length());
        assertEquals(1, parts.getJSONObject(0).getInt("part_number"));
        assertEquals(2, parts.getJSONObject(1).getInt("part_number"));
        assertEquals(32, parts.getJSONObject(1).getString("etag").length());
        assertEquals(100f, lastProgress[0], 0f);
    }

    // Job: a part that fails aborts the upload, and the failure is told over its status.
    @Test
    public void failedPartAbortsTheUpload() throws Exception {
        OperationsRoutes.setFailingPart(2);
        String token = "token-" + UUID.randomUUID();

        new UploadResourceService(app).uploadFile(file(token, bytes(PART + 10)), "", listener);
        OpsTestSupport.await(() -> !events.isEmpty());

        assertEquals("[failure 6000-503]", events.toString());
        assertEquals(1, received("multipart/abort", token).size());
        assertEquals(0, received("multipart/complete", token).size());
        assertEquals(0, OperationsRoutes.openUploads(token));
    }

    @Test
    public void fileThatCannotBeReadIsAFileException() throws Exception {
        // Points at a file that was never created and claims a size of 10, so reading it fails.
        UploadFileInfoJ missing = new UploadFileInfoJ("id", "token", Uri.fromFile(new File(app.getCacheDir(), "gone.bin")).toString(), "gone.bin", 10);

        new UploadResourceService(app).uploadFile(missing, "", listener);
        OpsTestSupport.await(() -> !events.isEmpty());

        assertEquals("[file 8001]", events.toString());
    }

    @Test
    public void storageRefusalIs8000OverItsCode() throws Exception {
        // An empty token makes storage refuse the upload.
        new UploadResourceService(app).uploadFile(file("", bytes(10)), "", listener);
        OpsTestSupport.await(() -> !events.isEmpty());

        assertEquals("[failure 8000-" + OperationsRoutes.CODE_BAD_REQUEST + "]", events.toString());
    }

    // Job: after cancel nothing reaches the listener, and no upload is left open on the server.
    @Test
    public void cancelledUploadTellsNothingAndLeavesNothingOpen() throws Exception {
        final String token = "token-" + UUID.randomUUID();
        final List<String> told = new ArrayList<>();
        // The lower-level service; its cancel is called straight after uploadFile starts.
        UploadFileService service = new UploadFileService(app);

        // Three parts' worth of data, 2 × 5 MiB + 10 bytes.
        service.uploadFile(file(token, bytes(2 * PART + 10)), "", new UploadFileService.UploadFileResponseListener() {
            @Override
            public void onFailure(GPCException e) {
                told.add("failure");
            }

            @Override
            public void onFileException(String errorCode) {
                told.add("file");
            }

            @Override
            public void onFinished(String finishedUrl) {
                told.add("finished");
            }

            @Override
            public void onProgress(float currentProgress) {
                told.add("progress");
            }
        });
        service.cancel();
        // Waits for the upload threads to end before checking that no callback at all, not even
        // progress, arrived.
        OpsTestSupport.await(() -> !uploadThreadAlive());

        assertTrue(told.toString(), told.isEmpty());
        assertEquals(0, OperationsRoutes.openUploads(token));
    }

    @Test
    public void closingThePageCancelsTheUploadsUnderWay() throws Exception {
        new UploadResourceService(app).uploadFile(file("token-" + UUID.randomUUID(), bytes(2 * PART)), "", listener);

        // Clearing the shared UploadFileManager cancels the upload still under way, and the
        // listener hears nothing.
        UploadFileManager.sharedInstance().clear();
        OpsTestSupport.await(() -> !uploadThreadAlive());

        assertTrue(events.toString(), events.isEmpty());
    }

    /**
     * True while any live thread's name starts with ops-upload-; the tests read that as an upload
     * still running.
     */
    private static boolean uploadThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ops-upload-") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
