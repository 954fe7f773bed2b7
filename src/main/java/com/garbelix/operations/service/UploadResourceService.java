/*
 * Runs each upload on a new thread. uploadFile registers the service with UploadFileManager, and
 * upload opens the picked URI behind a CancellableInputStream, then picks directUpload or
 * multipartUpload by the file's size. The storage's callbacks all end in progress, finish or
 * report, which go through post, so each listener call lands on the main thread. The volatile
 * cancelled flag is the state the threads share: cancel sets it, the stream and multipartUpload
 * read it on the upload thread, and post reads it on both sides of the hand-off. The service
 * removes itself from UploadFileManager however the upload ends.
 */
package com.garbelix.operations.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garbelix.operations.helper.GeneralResponse;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.service.bean.CreateMutipartUploadResult;
import com.garbelix.operations.service.bean.UploadOnePartResult;
import com.garbelix.operations.service.net.MultipartFormDataFile;
import com.garbelix.operations.service.upload.UploadFileManager;
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ;
import com.garbelix.operations.utils.IO;
import com.garbelix.operations.utils.LogUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Uploads a picked file to the attachment storage on a thread of its own: at once when it fits in
 * one part (5 MiB), otherwise in parts, aborting the upload when a part or the completion fails.
 * The listener is told on the main thread: the progress, then the URL of the stored file, or why
 * not ("8001" when the file cannot be read goes to onFileException, any other code to onFailure).
 * After cancel nothing more is told, the file stops being read and a started multipart upload is
 * aborted.
 */
public class UploadResourceService {

    private static final String TAG = "UploadResourceService";
    /**
     * The code that report sends to onFileException; upload gives it when the URI cannot be
     * opened.
     */
    private static final String FILE_ERROR = "8001";

    private final Context context;
    /**
     * Every listener call is posted here, so the listener runs on the main thread whichever thread
     * the storage answered on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel on the caller's thread and read on the upload and main threads; volatile
     * makes the write seen there without a lock.
     */
    private volatile boolean cancelled = false;

    public interface OnUploadResourceListener {
        void onFailure(GPCException e);

        void onFileException(GPCException e);

        void onFinished(String url);

        void onProgress(float currentProgress);
    }

    public UploadResourceService(Context context) {
        // Keeps the application context, so the upload thread holds no Activity that may close
        // meanwhile.
        this.context = context.getApplicationContext();
    }

    public void uploadFile(final UploadFileInfoJ file, final String payload, final OnUploadResourceListener listener) {
        // Registered before the thread starts, so UploadFileManager.clear can cancel it at once;
        // the finally below removes it however upload ends.
        UploadFileManager.sharedInstance().add(this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(file, payload == null ? "" : payload, listener);
                } catch (Exception e) {
                    LogUtils.e(TAG, "upload error", e);
                    // Any other exception from upload, such as one thrown by the storage, goes to
                    // onFailure under code "-1", since report only sends FILE_ERROR to
                    // onFileException.
                    report(listener, GPCException.exception("-1"));
                } finally {
                    UploadFileManager.sharedInstance().remove(UploadResourceService.this);
                }
            }
        }, "ops-upload-" + file.getUploadId());
        thread.start();
    }

    /**
     * An image goes up as any file, with no payload.
     */
    public void uploadImageResource(UploadFileInfoJ file, OnUploadResourceListener listener) {
        uploadFile(file, "", listener);
    }

    public void cancel() {
        LogUtils.i(TAG, "cancel");
        // Set first: from here the stream's next read throws and post drops what is still queued.
        // Removing twice, once by UploadFileManager.clear and once here, is harmless since
        // ArrayList.remove of an absent item changes nothing.
        cancelled = true;
        UploadFileManager.sharedInstance().remove(this);
    }

    private void upload(UploadFileInfoJ file, String payload, final OnUploadResourceListener listener) {
        InputStream inputStream;
        try {
            InputStream opened = context.getContentResolver().openInputStream(Uri.parse(file.getUri()));
            // openInputStream may return null; throwing here sends that case through the same
            // catch, so it too ends as FILE_ERROR.
            if (opened == null) {
                throw new IOException("no stream for " + file.getUri());
            }
            // The wrapper lets cancel stop the storage's reads partway through a part.
            inputStream = new CancellableInputStream(opened);
        } catch (Exception e) {
            LogUtils.e(TAG, "cannot read " + file.getUri(), e);
            report(listener, GPCException.exception(FILE_ERROR));
            return;
        }
        try {
            MultipartFormDataFile formDataFile = new MultipartFormDataFile(file.getUploadToken(), file.getName());
            StorageServiceAGImp storage = new StorageServiceAGImp();
            // Size in bytes against the one-part limit; a file of exactly that size still goes up
            // at once.
            if (file.getSize() <= StorageServiceAGImp.DEFAULT_UPLOAD_SIZE) {
                directUpload(storage, formDataFile, payload, inputStream, listener);
            } else {
                multipartUpload(storage, file, formDataFile, payload, inputStream, listener);
            }
        } finally {
            IO.close(inputStream);
        }
    }

    private void directUpload(StorageServiceAGImp storage, MultipartFormDataFile file, String payload,
                              InputStream inputStream, final OnUploadResourceListener listener) {
        storage.directUpload(file, payload, inputStream, new IStorageService.OnUploadCallback() {
            @Override
            public void onProgress(float progress) {
                progress(listener, progress);
            }

            @Override
            public void onResult(GPCException exception, String result) {
                finish(listener, exception, result);
            }
        });
    }

    private void multipartUpload(final StorageServiceAGImp storage, UploadFileInfoJ file, MultipartFormDataFile formDataFile,
                                 String payload, InputStream inputStream, final OnUploadResourceListener listener) {
        final String token = file.getUploadToken();
        // Holders the anonymous callbacks can write into, since captured locals must be
        // effectively final; the checks below read them after each storage call.
        final AtomicReference<CreateMutipartUploadResult> created = new AtomicReference<>();
        final AtomicReference<GPCException> error = new AtomicReference<>();
        final AtomicReference<List<UploadOnePartResult>> parts = new AtomicReference<>();
        // The storage answers on this thread before each call returns.
        storage.createMutipartUpload(token, file.getName(), payload, new IStorageService.OnCreateMutipartUploadCallback() {
            @Override
            public void onResult(GPCException exception, CreateMutipartUploadResult result) {
                error.set(exception);
                created.set(result);
            }
        });
        // A failed create ends here with nothing to abort, as no upload id exists.
        if (error.get().isOccurred()) {
            report(listener, error.get());
            return;
        }

        // A cancel between create and the parts skips the parts; the check below then aborts the
        // created upload.
        if (!cancelled) {
            // The storage counts the parts of a size in KB.
            long sizeInKB = (file.getSize() + 1023) / 1024;
            storage.uploadMutipartPart(token, created.get(), sizeInKB, formDataFile, inputStream,
                    new IStorageService.OnUploadMutipartPartCallback() {
                        @Override
                        public void onProgress(float progress) {
                            progress(listener, progress);
                        }

                        @Override
                        public void onResult(GPCException exception, List<UploadOnePartResult> result) {
                            error.set(exception);
                            parts.set(result);
                        }
                    });
        }
        // On cancel the error may be none; report still logs it, but post drops the listener call,
        // so only the abort takes effect.
        if (cancelled || error.get().isOccurred()) {
            abort(storage, token, created.get());
            report(listener, error.get());
            return;
        }

        // Sends the parts collected above, in the order the storage gave them.
        storage.completeMutipartPart(token, created.get(), parts.get(), new IStorageService.OnUploadCallback() {
            @Override
            public void onProgress(float progress) {
                progress(listener, progress);
            }

            @Override
            public void onResult(GPCException exception, String result) {
                if (exception.isOccurred()) {
                    // A failed completion also aborts, so the stored parts are dropped before the
                    // error is reported.
                    abort(storage, token, created.get());
                }
                finish(listener, exception, result);
            }
        });
    }

    /**
     * The abort's own result is only logged; the listener hears the error that led to it.
     */
    private void abort(StorageServiceAGImp storage, String token, CreateMutipartUploadResult created) {
        storage.abortMutipartPart(token, created, new IStorageService.OnAbortMutipartUploadCallback() {
            @Override
            public void onResult(GPCException exception) {
                LogUtils.i(TAG, "aborted:" + exception.getReadableUniqueCode());
            }
        });
    }

    /**
     * The answer is the storage's envelope; its data names the stored file's URL.
     */
    private void finish(OnUploadResourceListener listener, GPCException exception, String result) {
        if (exception.isOccurred()) {
            report(listener, exception);
            return;
        }
        try {
            GeneralResponse response = GeneralResponse.generator(result);
            if (!response.isSuccess()) {
                // An envelope that is not a success goes out as code "8000" carrying the
                // envelope's own exception.
                report(listener, GPCException.exception("8000").underlyingException(response.createException()));
                return;
            }
            final String url = new JSONObject(response.getData()).optString("url");
            // An empty or missing url, and data that is not JSON (caught below), both end as code
            // "5001".
            if (TextUtils.isEmpty(url)) {
                report(listener, GPCException.exception("5001"));
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(url);
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "invalid result:" + result, e);
            report(listener, GPCException.exception("5001"));
        }
    }

    private void progress(final OnUploadResourceListener listener, final float progress) {
        // Each progress value is its own message; posted from one thread, they run in the order
        // sent.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress);
            }
        });
    }

    private void report(final OnUploadResourceListener listener, final GPCException exception) {
        LogUtils.e(TAG, "upload failed:" + exception.getReadableUniqueCode());
        post(new Runnable() {
            @Override
            public void run() {
                // Routes by code alone, so a storage error that carries FILE_ERROR also reaches
                // onFileException.
                if (FILE_ERROR.equals(exception.getCode())) {
                    listener.onFileException(exception);
                } else {
                    listener.onFailure(exception);
                }
            }
        });
    }

    /**
     * Runs on the main thread, unless the upload was cancelled by then.
     */
    private void post(final Runnable runnable) {
        // Checked twice: here to skip posting after cancel, and again on the main thread for a
        // cancel that comes while the message waits.
        if (cancelled) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Stops giving bytes once the upload is cancelled.
     */
    private class CancellableInputStream extends FilterInputStream {
        /**
         * An inner class, so each read sees the owning service's cancelled flag.
         */
        CancellableInputStream(InputStream in) {
            super(in);
        }

        private void check() throws IOException {
            if (cancelled) {
                throw new IOException("upload cancelled");
            }
        }

        @Override
        public int read() throws IOException {
            check();
            return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // FilterInputStream.read(byte[]) calls this three-argument read, so array reads of
            // either kind are checked; a read after cancel throws IOException instead of giving
            // bytes.
            check();
            return super.read(b, off, len);
        }
    }
}
