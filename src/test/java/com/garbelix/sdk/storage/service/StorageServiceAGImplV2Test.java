package com.garbelix.sdk.storage.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.storage.bean.GPCCDNUploaderResultV2;
import com.garbelix.sdk.storage.bean.GPCCNDPrepareResultV2;
import com.garbelix.sdk.storage.bean.GPCStorageFileV2;
import com.garbelix.sdk.storage.bean.GPCStorageShelfTimeV2;
import com.garbelix.sdk.storage.listener.GPCCDNPrepareAndUploaderListenerV2;
import com.garbelix.sdk.storage.listener.GPCCDNUploaderListenerV2;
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
public class StorageServiceAGImplV2Test {

    /**
     * The bytes written to the upload file, later compared with what the server stored.
     */
    private static final byte[] CONTENT = "avatar pixels".getBytes(StandardCharsets.UTF_8);

    /** Prepared result, progress and the uploaded result (or the error). */
    private static class Upload implements GPCCDNPrepareAndUploaderListenerV2, GPCCDNUploaderListenerV2 {
        /**
         * Holds either a GPCCDNUploaderResultV2 or a GPCException, and callers cast it according
         * to the outcome they expect.
         */
        final AtomicReference<Object> result = new AtomicReference<>();
        GPCCNDPrepareResultV2 prepared;
        /**
         * -1 marks that onProgress has not run yet; the tests require total above 0 and the last
         * bytesWritten to equal it.
         */
        long lastProgress = -1;
        long total = -1;

        @Override
        public void onStart(GPCCNDPrepareResultV2 prepareResult) {
            prepared = prepareResult;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            lastProgress = bytesWritten;
            total = totalSize;
        }

        @Override
        public void onSuccess(GPCCDNUploaderResultV2 uploaded) {
            result.set(uploaded);
        }

        @Override
        public void onFailure(GPCException exception) {
            result.set(exception);
        }

        Object await() throws InterruptedException {
            // Waits until onSuccess or onFailure has stored a value.
            AccountTestSupport.await(() -> result.get() != null);
            return result.get();
        }
    }

    /**
     * Writes CONTENT to the same cache-directory file on every call, overwriting what was there,
     * and returns its path.
     */
    private static String avatar() throws Exception {
        File file = new File(ModulesManager.getContext().getCacheDir(), "avatar.png");
        Files.write(file.toPath(), CONTENT);
        return file.getPath();
    }

    @Test
    public void aFileIsPreparedAndUploadedWithProgressUnderTheStorageToken() throws Exception {
        AccountTestSupport.start();
        AccountTestSupport.loginNewGuest();
        StorageServiceAGImplV2 storage = new StorageServiceAGImplV2();
        // A baseline taken after login, since the server's record also holds earlier token
        // requests; only the difference is asserted.
        int tokens = StandInServer.received("/storage/game/c/get_token").size();

        Upload upload = new Upload();
        // The last argument is made distinct per run with System.nanoTime; with a null shelf time
        // the server records never_expires, as asserted below.
        storage.prepareAndUpload(new GPCStorageFileV2("avatars", avatar(), "me.png", "p-" + System.nanoTime()), null, upload);
        GPCCDNUploaderResultV2 result = (GPCCDNUploaderResultV2) upload.await();
        // The prepared key starts with the folder given as the file's first constructor argument.
        assertTrue(upload.prepared.getKey().startsWith("avatars/"));
        assertEquals(upload.prepared.getUrl(), result.getUrl());
        // The public URL is the server base, then statics-global, then the key; for example, key
        // avatars/x gives BASE_URL + "/statics-global/avatars/x".
        assertEquals(StandInServer.BASE_URL + "/statics-global/" + result.getKey(), result.getUrl());
        assertTrue(upload.total > 0);
        // The last progress callback reports every byte as written.
        assertEquals(upload.total, upload.lastProgress);
        assertArrayEquals(CONTENT, FeatureRoutes.storedFile(result.getKey()));
        assertEquals("never_expires", FeatureRoutes.shelfTime(result.getKey()));
        // Exactly one token request was made for this upload.
        assertEquals(tokens + 1, StandInServer.received("/storage/game/c/get_token").size());
    }

    @Test
    public void theTokenIsKeptTheShelfTimeSentAndAMissingFileRefused() throws Exception {
        AccountTestSupport.start();
        AccountTestSupport.loginNewGuest();
        StorageServiceAGImplV2 storage = new StorageServiceAGImplV2();
        int tokens = StandInServer.received("/storage/game/c/get_token").size();

        Upload upload = new Upload();
        // upload skips the prepare step; with an empty last argument the key is the game id, a
        // slash and the file name, such as GAME_ID + "/thirty.png".
        storage.upload(new GPCStorageFileV2("avatars", avatar(), "thirty.png", ""), GPCStorageShelfTimeV2.THIRTY_DAYS, upload);
        GPCCDNUploaderResultV2 result = (GPCCDNUploaderResultV2) upload.await();
        assertEquals(AccountTestSupport.GAME_ID + "/thirty.png", result.getKey());
        assertEquals("expires_in_30_days", FeatureRoutes.shelfTime(result.getKey()));

        Upload missing = new Upload();
        // Appending ".gone" names a file that was never written, so the listener gets a failure
        // instead of a result.
        storage.upload(new GPCStorageFileV2("avatars", avatar() + ".gone", "gone.png", ""), null, missing);
        // 400506 is the code reported for that missing file.
        assertEquals("400506", ((GPCException) missing.await()).getCode());
        // One token served both uploads.
        assertEquals(tokens + 1, StandInServer.received("/storage/game/c/get_token").size());
    }
}
