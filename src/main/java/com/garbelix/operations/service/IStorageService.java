package com.garbelix.operations.service;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.service.bean.CreateMutipartUploadResult;
import com.garbelix.operations.service.bean.UploadOnePartResult;
import com.garbelix.operations.service.net.MultipartFormDataFile;

import java.io.InputStream;
import java.util.List;

/**
 * The attachment storage: a file goes up at once (directUpload), or in parts: create, the parts,
 * then complete, or abort.
 */
public interface IStorageService {

    /**
     * Sends the whole stream in one request. UploadResourceService uses it only for a file of up
     * to one part.
     */
    void directUpload(MultipartFormDataFile file, String payload, InputStream inputStream, OnUploadCallback callback);

    /**
     * @param fileSize the file's size in KB, which gives the number of parts
     */
    void uploadMutipartPart(String token, CreateMutipartUploadResult result, long fileSize, MultipartFormDataFile file,
                            InputStream inputStream, OnUploadMutipartPartCallback callback);

    /**
     * Must come before any part: its result names the upload that the part, complete and abort
     * calls take.
     */
    void createMutipartUpload(String token, String filename, String payload, OnCreateMutipartUploadCallback callback);

    /**
     * The parts are the list uploadMutipartPart gave, kept in order. The result is the server's
     * JSON text.
     */
    void completeMutipartPart(String token, CreateMutipartUploadResult result, List<UploadOnePartResult> parts,
                              OnUploadCallback callback);

    /**
     * Drops a started upload and the parts it already stored, after a part or the completion
     * fails.
     */
    void abortMutipartPart(String token, CreateMutipartUploadResult result, OnAbortMutipartUploadCallback callback);

    /**
     * directUpload and completeMutipartPart both answer through this callback.
     */
    interface OnUploadCallback {
        /**
         * 0 to 100.
         */
        void onProgress(float progress);

        /**
         * The result is the server's answer (JSON text), null unless the exception is none.
         */
        void onResult(GPCException exception, String result);
    }

    interface OnUploadMutipartPartCallback {
        /**
         * 0 to 100, told as each part starts.
         */
        void onProgress(float progress);

        /**
         * The parts in order, null unless the exception is none.
         */
        void onResult(GPCException exception, List<UploadOnePartResult> parts);
    }

    interface OnCreateMutipartUploadCallback {
        void onResult(GPCException exception, CreateMutipartUploadResult result);
    }

    interface OnAbortMutipartUploadCallback {
        void onResult(GPCException exception);
    }
}
