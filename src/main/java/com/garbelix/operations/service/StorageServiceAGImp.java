/*
 * Uploads files over HTTP, either as one multipart form in directUpload or through a
 * multipart-upload sequence whose steps feed each other: createMutipartUpload returns the upload
 * id, uploadMutipartPart slices the stream into parts of up to DEFAULT_UPLOAD_SIZE bytes and posts
 * each through uploadOnePart, and completeMutipartPart sends the collected etag and part-number
 * pairs, while abortMutipartPart cancels by upload id. All requests go through one shared
 * uploadService with defaultHttpRequestConfig. Outcomes reach the caller's callback as
 * GPCException codes such as 4000 for transport errors, 6000 for unsuccessful responses, 8000 for
 * server-reported failures, 5001 for unreadable bodies and noneException on success.
 */
package com.garbelix.operations.service;

import android.text.TextUtils;

import com.garbelix.operations.helper.GeneralResponse;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBytesBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestMultipartBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStreamBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.request.api.HTTPService;
import com.garbelix.operations.migrate.service.request.api.HTTPServiceCallback;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.service.bean.CreateMutipartUploadResult;
import com.garbelix.operations.service.bean.UploadOnePartResult;
import com.garbelix.operations.service.net.MultipartFormDataFile;
import com.garbelix.operations.utils.APIHelperKt;
import com.garbelix.operations.utils.IO;
import com.garbelix.operations.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageServiceAGImp implements IStorageService {
    private static final String TAG = "StorageServiceAGImp";
    /**
     * Divisor for the part count in uploadMutipartPart, which rounds up: a fileSize of 12000 gives
     * 12000 / 5120 = 2 with 1760 left over, so 3 parts.
     */
    public static final int MAX_SIZE_PART = 5 * 1024;// unit KB
    /**
     * Length of the buffer readPart allocates per slice, 5 * 1024 * 1024 = 5242880 bytes, so no
     * part body is larger than this.
     */
    public static final int DEFAULT_UPLOAD_SIZE = 5 * 1024 * 1024;// 每个分片读取的字节数
    /**
     * Fetched from ModulesManager once per instance; every POST in this class, control calls and
     * part uploads alike, goes through it.
     */
    private HTTPService uploadService = ModulesManager.serviceFactory().getSingleLinkSyncHTTPService();
    /**
     * Set up by the constructor and passed to every POST here, so its settings apply to all of
     * them.
     */
    private HTTPRequestConfig defaultHttpRequestConfig = new HTTPRequestConfig();
    private static final String CHAR_SET = "UTF-8";

    public StorageServiceAGImp() {
        // Retry is turned off and the read timeout set to 60 * 1000 = 60000 ms; both settings
        // reach every request through this shared config.
        defaultHttpRequestConfig.setShouldRetry(false);
        defaultHttpRequestConfig.setReadTimeOut(60 * 1000);
    }

    /**
     * Posts the whole stream with token, filename and payload as one multipart form. Progress
     * moves in three fixed steps: 0 on entry, 50 once the body is built but before it is sent, and
     * 100 as soon as any response arrives, before it is checked. On success the callback gets the
     * body as re-serialised JSON text; an empty body gives 5000 and a body that is not a JSON
     * object gives 5001. This method does not close the stream.
     */
    @Override
    public void directUpload(final MultipartFormDataFile file, final String payload, InputStream inputStream, final OnUploadCallback callback) {
        LogUtils.d(TAG, "upload");
        if (callback != null) {
            callback.onProgress(0);
        }
        HashMap<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("token", file.getUploadToken());
        params.put("filename", file.getName());
        params.put("payload", payload);
        // The random UUID makes the boundary unlikely to appear inside the uploaded bytes;
        // generateHttpRequestMultipartBody puts the same string into both the body and its
        // Content-Type.
        String BOUNDARY = "----------------------" + UUID.randomUUID().toString();
        HTTPRequestMultipartBody httpRequestBody = generateHttpRequestMultipartBody(inputStream, file.getName(), params, BOUNDARY);
        String url = APIHelperKt.uploadResource();
        if (callback != null) {
            callback.onProgress(50);
        }
        uploadService.post(url, headers, httpRequestBody, null, defaultHttpRequestConfig, new HTTPServiceCallback() {
            @Override
            public void onConnectionError(HTTPRequest request, HTTPException error) {
                if (callback != null) {
                    // The inner exception holds the transport error code as text, e.g. code 7
                    // becomes "7", under the outer code 4000; the other requests in this class
                    // wrap it the same way.
                    GPCException exception = GPCException.exception("4000").underlyingException(GPCException.exception("" + error.getError().getCode()));
                    callback.onResult(exception, null);
                }
            }

            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                if (callback != null) {
                    callback.onProgress(100);
                }
                if (!response.isSuccess()) {
                    if (callback != null) {
                        // Here the inner exception holds the response code instead, e.g. "500"
                        // under 6000.
                        GPCException exception = GPCException.exception("6000").underlyingException(GPCException.exception("" + response.getCode()));
                        callback.onResult(exception, null);
                        return;
                    }
                } else {
                    try {
                        String strResult = response.getBody().getString();
                        // Only emptiness is checked first; a non-empty body that is not a JSON
                        // object makes the JSONObject constructor throw, which the catch turns
                        // into 5001.
                        if (!TextUtils.isEmpty(strResult)) {
                            JSONObject s3CallbackResult = new JSONObject(strResult);
                            LogUtils.d(TAG, "response:" + strResult);
                            // The callback gets toString of the parsed object, so whitespace in
                            // the raw body is not kept.
                            callback.onResult(GPCException.noneException(), s3CallbackResult.toString());
                        } else {
                            LogUtils.e(TAG, "response data is empty");
                            if (callback != null) {
                                GPCException ex = GPCException.exception("5000");
                                callback.onResult(ex, null);
                            }
                        }
                    } catch (Exception ex) {
                        if (callback != null) {
                            callback.onResult(GPCException.exception("5001"), null);
                        }
                    }
                }
            }
        });
    }

    /**
     * 逐个同步上传分片，全部成功后回调分片结果列表
     */
    @Override
    public void uploadMutipartPart(final String token, final CreateMutipartUploadResult result, long fileSize, final MultipartFormDataFile file, InputStream inputStream, final OnUploadMutipartPartCallback callback) {
        LogUtils.i(TAG, "uploadMutipartPart : filesize:" + fileSize);
        // Counts parts as the ceiling of fileSize / MAX_SIZE_PART: 10240 splits exactly into 2
        // parts, 10241 rounds up to 3, and 0 gives no parts at all, so the method then reports
        // success with an empty list.
        long partSize = fileSize / MAX_SIZE_PART;
        if (fileSize % MAX_SIZE_PART != 0) {
            partSize = partSize + 1;
        }
        LogUtils.d(TAG, "partSize:" + partSize);
        byte[] bytes = null;
        // Part results in part-number order, handed to the callback only when the loop finishes
        // without a failure; this is the list completeMutipartPart turns into its parts array.
        final List<UploadOnePartResult> parts = new ArrayList<>();
        // Counts slices already read; advanced only after a slice is read successfully.
        int index = 0;
        for (int i = 0; i < partSize; i++) {//从下标0开始
            // A one-element array lets the anonymous callback set a flag the loop reads after the
            // call; a new flag is made for each part.
            final boolean[] isBreak = new boolean[1];
            isBreak[0] = false;
            final int partNumber = i + 1;
            LogUtils.d(TAG, "partNumber:" + partNumber);
            // Computed before the part is read or sent: with 4 parts the values are 25, 50, 75 and
            // 100, so 100 is reported before the last part is uploaded.
            final float progress = (partNumber / (partSize * 1.00f)) * 100;
            callback.onProgress(progress);
            try {
                // Each call consumes the next slice of the shared stream, so slices must be read
                // strictly in loop order.
                bytes = readPart(inputStream, index);
            } catch (IOException e) {
                LogUtils.e(TAG, "", e);
                bytes = null;
            }
            // Both a read error and a stream that ends before partSize slices were read give null,
            // and the whole upload ends with 8001; this method does not call abortMutipartPart for
            // parts already sent.
            if (null == bytes) {
                LogUtils.e(TAG, "null == bytes");
                callback.onResult(GPCException.exception("8001"), null);
                return;
            }
            index = index + 1;
            byte[] finalBytes = bytes;
            // Wraps just this slice so the part body holds exactly these bytes; the wrapper is
            // closed in the part callback whatever the outcome.
            final ByteArrayInputStream partStream = new ByteArrayInputStream(finalBytes);
            uploadOnePart(token, result, partNumber, file.getName(), partStream, new UploadOnePartCallback() {
                @Override
                public void onResult(GPCException exception, UploadOnePartResult result) {
                    // Closed first so the slice stream is released on both the failure and the
                    // success path.
                    IO.close(partStream);
                    if (exception.isOccurred()) {
                        LogUtils.d(TAG, "uploadMutipartPart failed");
                        LogUtils.e(TAG, "upload error:" + exception.getReadableUniqueCode());
                        callback.onResult(exception, null);
                        // The loop checks this flag right after uploadOnePart returns, so it stops
                        // early only if this callback has already run by then.
                        isBreak[0] = true;
                        return;
                    }
                    // The loop's partNumber is stamped on the result before it joins the list,
                    // giving completeMutipartPart an etag and number for each part.
                    result.setPartNumber(partNumber);
                    parts.add(result);
                }
            });
            if (isBreak[0]) {
                return;
            }
        }
        LogUtils.d(TAG, "uploadMutipartPart success");
        // Reached when the loop ends without the flag set; every result added by then is passed
        // on.
        callback.onResult(GPCException.noneException(), parts);
    }

    /**
     * Posts one slice as a multipart form whose text fields are token, upload_id and part_number,
     * with the slice as the file part. A successful server envelope yields the parsed
     * UploadOnePartResult; failures map to 4000, 6000, 8000 or 5001 as in the other requests.
     */
    private void uploadOnePart(String token, CreateMutipartUploadResult result, int partNumber, String fileName, ByteArrayInputStream partByteArrayInputStream, final UploadOnePartCallback callback) {
        LogUtils.d(TAG, "uploadOnePart");
        HashMap<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("upload_id", result.getUploadId());
        // The number goes out as decimal text, e.g. part 3 is sent as "3".
        params.put("part_number", "" + partNumber);
        String BOUNDARY = "----------------------" + UUID.randomUUID().toString();
        HTTPRequestMultipartBody httpRequestBody = generateHttpRequestMultipartBody(partByteArrayInputStream, fileName, params, BOUNDARY);
        String url = APIHelperKt.multipartUploadUploadResource();
        uploadService.post(url, headers, httpRequestBody, null, defaultHttpRequestConfig, new HTTPServiceCallback() {
                    @Override
                    public void onConnectionError(HTTPRequest request, HTTPException error) {
                        if (callback != null) {
                            GPCException exception = GPCException.exception("4000").underlyingException(GPCException.exception("" + error.getError().getCode()));
                            callback.onResult(exception, null);
                        }
                    }

                    @Override
                    public void onResponse(HTTPRequest request, HTTPResponse response) {
                        if (!response.isSuccess()) {
                            if (callback != null) {
                                GPCException exception = GPCException.exception("6000").underlyingException(GPCException.exception("" + response.getCode()));
                                callback.onResult(exception, null);
                                return;
                            }
                        } else {
                            try {
                                String responseStr = response.getBody().getString();
                                LogUtils.d(TAG, "response:" + responseStr);
                                GeneralResponse generalResponse = GeneralResponse.generator(responseStr);
                                // isSuccess comes from the parsed body, so a successful HTTP
                                // response can still be a failure here, reported as 8000 with the
                                // server's error wrapped inside.
                                if (generalResponse.isSuccess()) {
                                    UploadOnePartResult uploadOnePartResult = UploadOnePartResult.create(generalResponse.getData());
                                    callback.onResult(GPCException.noneException(), uploadOnePartResult);
                                } else {
                                    if (callback != null) {
                                        callback.onResult(GPCException.exception("8000").underlyingException(generalResponse.createException()), null);
                                        return;
                                    }
                                }
                            } catch (Exception ex) {
                                if (callback != null) {
                                    callback.onResult(GPCException.exception("5001"), null);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Opens a multipart upload by POSTing token, filename and payload as a JSON body. The returned
     * CreateMutipartUploadResult supplies the upload id that the part, complete and abort calls
     * send; a success envelope whose data gives no result is reported as 5001.
     */
    @Override
    public void createMutipartUpload(String token, String filename, String payload, final OnCreateMutipartUploadCallback callback) {
        LogUtils.d(TAG, "createMutipartUpload");
        String url = APIHelperKt.multipartUploadCreateResource();
        try {
            JSONObject params = new JSONObject();
            params.put("token", token);
            params.put("filename", filename);
            params.put("payload", payload);
            HashMap<String, String> headers = new HashMap<>();
            HTTPRequestBody httpRequestBody = new HTTPRequestStringBody(params.toString());
            // This body is JSON text, while part and direct uploads use multipart forms.
            httpRequestBody.setContentType("application/json");
            uploadService.post(url, headers, httpRequestBody, null, defaultHttpRequestConfig, new HTTPServiceCallback() {
                        @Override
                        public void onConnectionError(HTTPRequest request, HTTPException error) {
                            if (callback != null) {
                                GPCException exception = GPCException.exception("4000").underlyingException(GPCException.exception("" + error.getError().getCode()));
                                callback.onResult(exception, null);
                            }
                        }

                        @Override
                        public void onResponse(HTTPRequest request, HTTPResponse response) {
                            if (!response.isSuccess()) {
                                if (callback != null) {
                                    GPCException exception = GPCException.exception("6000").underlyingException(GPCException.exception("" + response.getCode()));
                                    callback.onResult(exception, null);
                                    return;
                                }
                            } else {
                                try {
                                    String responseStr = response.getBody().getString();
                                    LogUtils.d(TAG, "response:" + responseStr);
                                    GeneralResponse generalResponse = GeneralResponse.generator(responseStr);
                                    if (generalResponse.isSuccess()) {
                                        CreateMutipartUploadResult result = CreateMutipartUploadResult.create(generalResponse.getData());
                                        if (null == result) {
                                            GPCException exception = GPCException.exception("5001");
                                            callback.onResult(exception, null);
                                            return;
                                        }
                                        if (callback != null) {
                                            GPCException exception = GPCException.noneException();
                                            callback.onResult(exception, result);
                                        }
                                    } else {
                                        if (callback != null) {
                                            GPCException exception = GPCException.exception("8000").underlyingException(generalResponse.createException());
                                            callback.onResult(exception, null);
                                            return;
                                        }
                                    }
                                } catch (Exception ex) {
                                    if (callback != null) {
                                        GPCException exception = GPCException.exception("5001");
                                        callback.onResult(exception, null);
                                    }
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Catches what is thrown while the JSON is built or inside the post call itself, such
            // as a JSONException from put, and reports it as -1.
            LogUtils.e(TAG, "", e);
            if (callback != null) {
                GPCException ex = GPCException.exception("-1");
                callback.onResult(ex, null);
            }
        }
    }

    /**
     * Finishes the upload by POSTing token, upload_id and a parts array built from the list in its
     * given order, each entry holding etag and part_number. On success the callback receives the
     * raw response text rather than a parsed object.
     */
    @Override
    public void completeMutipartPart(String token, CreateMutipartUploadResult result, List<UploadOnePartResult> parts, final OnUploadCallback callback) {
        LogUtils.d(TAG, "completeMutipartPart");
        String url = APIHelperKt.multipartUploadCompleteResource();
        try {
            JSONObject params = new JSONObject();
            params.put("token", token);
            params.put("upload_id", result.getUploadId());
            JSONArray jsonArray = new JSONArray();
            // An empty list gives an empty parts array, and the request is still sent.
            for (int i = 0; i < parts.size(); i++) {
                UploadOnePartResult temp = parts.get(i);
                JSONObject temJson = new JSONObject();
                temJson.put("etag", temp.getEtag());
                temJson.put("part_number", temp.getPartNumber());
                jsonArray.put(temJson);
            }
            params.put("parts", jsonArray);
            HashMap<String, String> headers = new HashMap<>();
            HTTPRequestBody httpRequestBody = new HTTPRequestStringBody(params.toString());
            httpRequestBody.setContentType("application/json");
            uploadService.post(url, headers, httpRequestBody, null, defaultHttpRequestConfig, new HTTPServiceCallback() {
                        @Override
                        public void onConnectionError(HTTPRequest request, HTTPException error) {
                            if (callback != null) {
                                GPCException exception = GPCException.exception("4000").underlyingException(GPCException.exception("" + error.getError().getCode()));
                                callback.onResult(exception, null);
                            }
                        }

                        @Override
                        public void onResponse(HTTPRequest request, HTTPResponse response) {
                            if (!response.isSuccess()) {
                                if (callback != null) {
                                    GPCException exception = GPCException.exception("6000").underlyingException(GPCException.exception("" + response.getCode()));
                                    callback.onResult(exception, null);
                                    return;
                                }
                            } else {
                                try {
                                    String responseStr = response.getBody().getString();
                                    LogUtils.d(TAG, "response:" + responseStr);
                                    GeneralResponse generalResponse = GeneralResponse.generator(responseStr);
                                    if (generalResponse.isSuccess()) {
                                        if (callback != null) {
                                            GPCException exception = GPCException.noneException();
                                            callback.onResult(exception, responseStr);
                                        }
                                    } else {
                                        if (callback != null) {
                                            GPCException exception = GPCException.exception("8000").underlyingException(generalResponse.createException());
                                            callback.onResult(exception, null);
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    if (callback != null) {
                                        GPCException exception = GPCException.exception("5001");
                                        callback.onResult(exception, null);
                                    }
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            if (callback != null) {
                GPCException exception = GPCException.exception("-1");
                callback.onResult(exception, null);
            }
        }
    }

    /**
     * Cancels the upload named by result's upload id; its callback takes only the exception, so
     * success is a noneException with no payload and failures use the same codes as the other
     * calls.
     */
    @Override
    public void abortMutipartPart(String token, CreateMutipartUploadResult result, final OnAbortMutipartUploadCallback callback) {
        LogUtils.d(TAG, "abortMutipartPart");
        String url = APIHelperKt.multipartUploadAbortResource();
        try {
            JSONObject params = new JSONObject();
            params.put("token", token);
            params.put("upload_id", result.getUploadId());
            HashMap<String, String> headers = new HashMap<>();
            HTTPRequestBody httpRequestBody = new HTTPRequestStringBody(params.toString());
            httpRequestBody.setContentType("application/json");
            uploadService.post(url, headers, httpRequestBody, null, defaultHttpRequestConfig, new HTTPServiceCallback() {
                        @Override
                        public void onConnectionError(HTTPRequest request, HTTPException error) {
                            if (callback != null) {
                                GPCException exception = GPCException.exception("4000").underlyingException(GPCException.exception("" + error.getError().getCode()));
                                callback.onResult(exception);
                            }
                        }

                        @Override
                        public void onResponse(HTTPRequest request, HTTPResponse response) {
                            if (!response.isSuccess()) {
                                if (callback != null) {
                                    GPCException exception = GPCException.exception("6000").underlyingException(GPCException.exception("" + response.getCode()));
                                    callback.onResult(exception);
                                    return;
                                }
                            } else {
                                try {
                                    String responseStr = response.getBody().getString();
                                    LogUtils.d(TAG, "response:" + responseStr);
                                    GeneralResponse generalResponse = GeneralResponse.generator(responseStr);
                                    if (generalResponse.isSuccess()) {
                                        if (callback != null) {
                                            GPCException exception = GPCException.noneException();
                                            callback.onResult(exception);
                                        }
                                    } else {
                                        if (callback != null) {
                                            GPCException exception = GPCException.exception("8000").underlyingException(generalResponse.createException());
                                            callback.onResult(exception);
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    if (callback != null) {
                                        GPCException exception = GPCException.exception("5001");
                                        callback.onResult(exception);
                                    }
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            if (callback != null) {
                GPCException exception = GPCException.exception("-1");
                callback.onResult(exception);
            }
        }
    }

    /**
     * Reads the next slice with a single read call into a fresh 5 MiB buffer. When that call fills
     * the buffer it is returned as is; otherwise a copy trimmed to the bytes read is returned,
     * e.g. 1200000 bytes read give a 1200000-byte array. A return of 0 or -1 gives null, which
     * uploadMutipartPart treats as failure. Which bytes come back depends only on how far earlier
     * reads consumed the stream.
     */
    private byte[] readPart(InputStream inputStream, int partPosition) throws IOException {
        byte[] buffer = new byte[DEFAULT_UPLOAD_SIZE];
        int len = inputStream.read(buffer, 0, buffer.length);
        if (len > 0) {
            byte[] bytes = null;
            if (DEFAULT_UPLOAD_SIZE == len) {
                bytes = buffer;
            } else {
                bytes = new byte[len];
                System.arraycopy(buffer, 0, bytes, 0, len);
            }
            return bytes;
        } else {
            return null;
        }
    }

    /**
     * Builds a multipart form body: one text part per params entry, in the map's iteration order,
     * then, when inputStream is non-null, a file part named file that streams it. The boundary
     * string is given to the builder as bytes and also written into the Content-Type header, so
     * the two match.
     */
    private HTTPRequestMultipartBody generateHttpRequestMultipartBody(InputStream inputStream, String name, Map<String, String> params, String BOUNDARY) {
        HTTPRequestMultipartBody.Build multipartBuild = new HTTPRequestMultipartBody.Build();
        // Null or empty params add no text parts; the body may then hold only the file part, or
        // nothing when the stream is also null.
        if (params != null && params.size() > 0) {
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                // Every value must be non-null, since getBytes is called on it; the bytes are
                // copied into an exactly sized buffer whose array becomes the part body.
                ByteBuffer byteBuffer = ByteBuffer.allocate(entry.getValue().getBytes().length);
                byteBuffer.put(entry.getValue().getBytes());
                HTTPRequestBytesBody bodyPart = new HTTPRequestBytesBody(byteBuffer.array());
                List<String> bodyPartHeads = new ArrayList();
                // Since params is a HashMap in every caller here, the text parts come in hash
                // order, not in the order the fields were put.
                bodyPartHeads.add("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                bodyPartHeads.add("Content-Type: text/plain; charset=" + CHAR_SET);
                bodyPartHeads.add("Content-Transfer-Encoding: 8bit");
                multipartBuild.appendBody(bodyPart, bodyPartHeads);
            }
        }
        if (null != inputStream) {
            HTTPRequestStreamBody bodyPartInputStream = new HTTPRequestStreamBody(inputStream);
            List<String> bodyPartInputStreamHeads = new ArrayList();
            // Without a name the disposition keeps only the field name and no filename attribute.
            if (!TextUtils.isEmpty(name)) {
                bodyPartInputStreamHeads.add("Content-Disposition: form-data; name=\"file\";" + "filename=\"" + name + "\"");
            } else {
                bodyPartInputStreamHeads.add("Content-Disposition: form-data; name=\"file\";");
            }
            bodyPartInputStreamHeads.add("Content-Type: application/octet-stream; charset=" + CHAR_SET);
            multipartBuild.appendBody(bodyPartInputStream, bodyPartInputStreamHeads);
        }
        HTTPRequestMultipartBody httpRequestBody = multipartBuild.boundary(BOUNDARY.getBytes()).build();
        httpRequestBody.setContentType("multipart/form-data;" + "boundary=" + BOUNDARY);
        return httpRequestBody;
    }

    /**
     * Used only between uploadOnePart and uploadMutipartPart: the part callback closes the slice
     * stream, stamps the part number and collects the result or stops the loop.
     */
    public interface UploadOnePartCallback {
        void onResult(GPCException exception, UploadOnePartResult result);
    }
}
