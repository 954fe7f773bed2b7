/*
 * Turns the callback pairs of an HTTPService (onResponse, onConnectionError) into the listener
 * calls of ILegacyServiceClient, mapping each outcome to a GPCException: noneException when an
 * answer counts as success, "6000" over the status, "3000"/"4000" over the transport error's code,
 * or "5000" when a download cannot be written. Plain requests pass their timeouts, retry strategy
 * and extra headers to the service through an HTTPRequestConfig. Uploads build a MultipartBody and
 * report write progress as byte counts. Downloads run a synchronous get on NetworkExcutor and
 * write the body to disk on that thread. Both uploads and downloads post listener calls through a
 * Handler captured on the calling thread.
 */
package com.garbelix.sdk.service.request.general;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garbelix.sdk.core.ETagCacheInterceptor;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.helper.HttpReponseCacher;
import com.garbelix.sdk.service.interceptors.GPCStringContentCacheInterceptor;
import com.garbelix.sdk.service.network.NetworkExcutor;
import com.garbelix.sdk.service.network.http.HTTPClientImpl;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;
import com.garbelix.sdk.service.network.http.HTTPRetryStrategy;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestConfig;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestWriteListener;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.network.http.response.HTTPResponseLowerCaseHeaders;
import com.garbelix.sdk.service.network.http.response.HTTPResponseStreamBody;
import com.garbelix.sdk.service.request.api.HTTPService;
import com.garbelix.sdk.service.request.api.HTTPServiceCallback;
import com.garbelix.sdk.service.request.api.SingleLinkImpl;
import com.garbelix.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ILegacyServiceClient over an HTTPService: by default one that takes full URLs, or a service
 * with prefixes (e.g. the API gateway) that takes resource paths.
 */
public class LegacyServiceClient implements ILegacyServiceClient {

    /**
     * Tag for every LogUtils.e call in this class.
     */
    private static final String TAG = "LegacyServiceClient";
    /**
     * Milliseconds, used for both the connect and read timeouts by the overloads that take none,
     * and by the ETag get.
     */
    private static final int TIMEOUT_DEFAULT = 15000;

    /**
     * Final and set once. Every request and interceptor of this client goes through it, so a
     * service with prefixes makes every url a resource path.
     */
    private final HTTPService service;

    public LegacyServiceClient() {
        // An empty string for the link, so each url given to this client is used as it stands.
        this(new SingleLinkImpl("", new HTTPClientImpl()));
    }

    public LegacyServiceClient(HTTPService service) {
        this.service = service;
    }

    /**
     * No answer: "3000" when the request could not be made as asked (URL, method), "4000" when it
     * could not be sent or read; the transport error's code is underneath.
     */
    public static GPCException transportException(HTTPException exception) {
        // Maps the transport error kind to the outer code. For example, INVALID_REQUEST_URL
        // becomes "3000" with an underlying exception holding that error's numeric code. Any kind
        // not listed, such as a read failure, becomes "4000".
        String code;
        switch (exception.getError()) {
            case INVALID_REQUEST_URL:
            case REQUEST_METHOD_UNSUPPORT:
                code = "3000";
                break;
            default:
                code = "4000";
                break;
        }
        // The numeric code is turned into a string by concatenation, because
        // GPCException.exception takes a string code.
        return GPCException.exception(code).underlyingException(GPCException.exception("" + exception.getError().getCode()));
    }

    private static GPCException statusException(int status) {
        // For example, a 404 gives "6000" with an underlying "404". It is shared by every path
        // that treats a non-200 answer as an error.
        return GPCException.exception("6000").underlyingException(GPCException.exception("" + status));
    }

    private static HTTPRequestConfig config(int connectTimeout, int readTimeout) {
        // A new config per request, so setting a retry strategy on one does not reach another
        // request.
        HTTPRequestConfig config = new HTTPRequestConfig();
        config.setConnectTimeOut(connectTimeout);
        config.setReadTimeOut(readTimeout);
        return config;
    }

    private static String bodyOf(HTTPResponse response) {
        // A response with no body gives null rather than an empty string, and listeners receive
        // that null.
        return response.getBody() != null ? response.getBody().getString() : null;
    }

    private static Handler callerHandler() {
        // Looper.myLooper() is null on a thread that never prepared a looper, such as a plain
        // worker thread, and the main looper is used then. The handler has to be made on the
        // calling thread, before any work moves to another one.
        return new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Override
    public void addHTTPInterceptor(HTTPInterceptor interceptor) {
        service.addHTTPInterceptor(interceptor);
    }

    /**
     * Shared by every GeneralRequestListener overload. The status is not checked here, so a 500
     * still arrives with noneException and its body; the caller must judge getCode().
     */
    private HTTPServiceCallback general(final GeneralRequestListener listener) {
        return new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                if (listener != null) {
                    listener.onGeneralRequestFinished(GPCException.noneException(), response.getCode(), bodyOf(response));
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException exception) {
                LogUtils.e(TAG, "request error:" + request.getUrl(), exception.getThrowable());
                if (listener != null) {
                    // Status 0 and a null body mark that no answer arrived, as opposed to any real
                    // status.
                    listener.onGeneralRequestFinished(transportException(exception), 0, null);
                }
            }
        };
    }

    @Override
    public void getRequest(String url, Map<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
                           GeneralRequestListener listener) {
        getRequest(url, parameters, TIMEOUT_DEFAULT, TIMEOUT_DEFAULT, headersDelegate, listener);
    }

    @Override
    public void getRequest(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                           HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener) {
        // The third argument, the extra headers, is null, so only the headers delegate adds
        // headers.
        service.get(url, parameters, null, headersDelegate, config(connectTimeout, readTimeout), general(listener));
    }

    @Override
    public void getRequest(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                           HTTPRetryStrategy retryStrategy, HTTPRequestHeadersDelegate headersDelegate,
                           GeneralRequestListener listener) {
        // The same as the overload above, plus the retry strategy, which is stored on the config
        // so the service can apply it.
        HTTPRequestConfig config = config(connectTimeout, readTimeout);
        config.setRetryStrategy(retryStrategy);
        service.get(url, parameters, null, headersDelegate, config, general(listener));
    }

    @Override
    public void getRequest(String url, Map<String, String> parameters, int timeout, HTTPRequestHeadersDelegate headersDelegate,
                           final HeadersRequestListener listener) {
        // The same value goes to both connect and read timeouts.
        service.get(url, parameters, null, headersDelegate, config(timeout, timeout), new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                if (listener != null) {
                    // Unlike the general listener, only 200 counts as success here; any other
                    // status carries "6000" but still passes the headers and body.
                    GPCException exception = response.getCode() == 200 ? GPCException.noneException()
                            : statusException(response.getCode());
                    // The response headers are wrapped so the listener gets an
                    // HTTPResponseLowerCaseHeaders view.
                    listener.onHeadersRequestFinished(exception, new HTTPResponseLowerCaseHeaders(response.getHeaders()),
                            bodyOf(response));
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException exception) {
                LogUtils.e(TAG, "request error:" + request.getUrl(), exception.getThrowable());
                if (listener != null) {
                    // Headers and body are both null when there is no answer.
                    listener.onHeadersRequestFinished(transportException(exception), null, null);
                }
            }
        });
    }

    @Override
    public void getRequest(String url, Map<String, String> parameters, final String eTag,
                           HTTPRequestHeadersDelegate headersDelegate, final GetRequestWithETagListener listener) {
        // A fresh map each call, handed to the service as extra request headers.
        Map<String, String> headers = new HashMap<>();
        // A null or empty eTag sends no If-None-Match header, so the request is an unconditional
        // get.
        if (!TextUtils.isEmpty(eTag)) {
            headers.put("If-None-Match", eTag);
        }
        service.get(url, parameters, headers, headersDelegate, config(TIMEOUT_DEFAULT, TIMEOUT_DEFAULT), new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                if (listener == null) {
                    return;
                }
                // 304 means unchanged: the caller's own eTag is echoed back and value is null.
                if (response.getCode() == 304) {
                    listener.onFinished(GPCException.noneException(), false, eTag, null);
                } else if (response.getCode() == 200) {
                    // On 200, the new ETag is read from the response headers under the exact key
                    // "ETag" and returned with the new body.
                    listener.onFinished(GPCException.noneException(), true, response.getHeaders().get("ETag"), bodyOf(response));
                } else {
                    // Any other status, for example a 500, reports not updated, keeps the caller's
                    // eTag and carries "6000" over the status.
                    listener.onFinished(statusException(response.getCode()), false, eTag, null);
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException exception) {
                LogUtils.e(TAG, "request error:" + request.getUrl(), exception.getThrowable());
                if (listener != null) {
                    listener.onFinished(transportException(exception), false, eTag, null);
                }
            }
        });
    }

    @Override
    public void getRequestWithCache(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                                    HTTPRetryStrategy retryStrategy, HTTPRequestHeadersDelegate headersDelegate,
                                    final GeneralCacheRequestListener listener) {
        HTTPRequestConfig config = config(connectTimeout, readTimeout);
        config.setRetryStrategy(retryStrategy);
        // The interceptor's HEADERS, sent as this request's extra headers, are what marks it for
        // the string content cache.
        service.get(url, parameters, GPCStringContentCacheInterceptor.HEADERS, headersDelegate, config, new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                if (listener != null) {
                    // As in general(), every status counts as an answer. The cached content is
                    // looked up after the response is in.
                    listener.onGeneralRequestFinished(GPCException.noneException(), response.getCode(), bodyOf(response),
                            cached(request));
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException exception) {
                LogUtils.e(TAG, "request error:" + request.getUrl(), exception.getThrowable());
                if (listener != null) {
                    // The cache is still read when no answer came, so the caller can fall back to
                    // stored content.
                    listener.onGeneralRequestFinished(transportException(exception), 0, null, cached(request));
                }
            }
        });
    }

    /**
     * The content the string content cache holds for the request (it keys on path and query).
     */
    private static String cached(HTTPRequest request) {
        // The key is the request's path plus query, the same key the cache interceptor writes
        // under. An empty key returns "" without touching the cache directory.
        String key = request.getPathWithParams();
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // The cache directory is the one ETagCacheInterceptor exposes, so both read from the same
        // place.
        return new HttpReponseCacher(ETagCacheInterceptor.cacheDir()).readResponseFromCache(key);
    }

    @Override
    public void postRequest(String url, Map<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
                            GeneralRequestListener listener) {
        postRequest(url, parameters, null, TIMEOUT_DEFAULT, TIMEOUT_DEFAULT, headersDelegate, listener);
    }

    @Override
    public void postRequest(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                            HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener) {
        postRequest(url, parameters, null, connectTimeout, readTimeout, headersDelegate, listener);
    }

    @Override
    public void postRequest(String url, Map<String, String> parameters, Map<String, String> headers, int connectTimeout,
                            int readTimeout, HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener) {
        // The service's post takes the headers in its second place and the URL query in its third.
        service.post(url, headers, null, new HTTPRequestStringBody(parameters), headersDelegate,
                config(connectTimeout, readTimeout), general(listener));
    }

    @Override
    public void postFile(String url, String filePath, String fileName, String fileType, Map<String, String> files,
                         Map<String, String> values, HTTPRequestHeadersDelegate headersDelegate, FilePostListener listener) {
        // Parts are written in the order they are added: the value fields first, then each entry
        // of files, then the main file last.
        MultipartBody body = new MultipartBody();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                body.field(entry.getKey(), entry.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, String> entry : files.entrySet()) {
                File file = new File(entry.getValue());
                // Each extra file uses its own file name from its path as the filename of its
                // part.
                body.file(entry.getKey(), file, file.getName());
            }
        }
        body.file(fileType, new File(filePath), fileName);
        // end() has to come after the last part, because it appends the closing boundary.
        sendFile(false, url, body.end(), headersDelegate, listener);
    }

    @Override
    public void putFile(String url, String filePath, Map<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
                        FilePostListener listener) {
        MultipartBody body = new MultipartBody();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                body.field(entry.getKey(), entry.getValue());
            }
        }
        File file = new File(filePath);
        // The part name is fixed as "file", and the filename comes from the path.
        body.file("file", file, file.getName());
        sendFile(true, url, body.end(), headersDelegate, listener);
    }

    private void sendFile(boolean put, String url, final MultipartBody body, HTTPRequestHeadersDelegate headersDelegate,
                          final FilePostListener listener) {
        // Captured here, on the caller's thread, so the progress runnables posted from the writing
        // thread run on the caller's looper.
        final Handler handler = callerHandler();
        if (listener != null) {
            // onStart runs synchronously, before the request is handed to the service.
            listener.onStart();
        }
        HTTPRequestWriteListener writeListener = new HTTPRequestWriteListener() {
            @Override
            public void onWritePercent(final int percent) {
                if (listener == null) {
                    return;
                }
                // Percent becomes a byte count. For example, with a total of 2000 and 37 percent,
                // 2000 * 37 / 100 = 740. The multiplication is done in long.
                final long total = body.length();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(total * percent / 100, total);
                    }
                });
            }
        };
        HTTPServiceCallback callback = new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                if (listener == null) {
                    return;
                }
                // Only 200 is success; any other status goes to onRemoteServiceFailure with "6000"
                // and the full response.
                if (response.getCode() == 200) {
                    listener.onSuccess(response);
                } else {
                    listener.onRemoteServiceFailure(statusException(response.getCode()), response);
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException exception) {
                LogUtils.e(TAG, "upload error:" + request.getUrl(), exception.getThrowable());
                if (listener != null) {
                    listener.onConnectionError(transportException(exception));
                }
            }
        };
        if (put) {
            // No headers and no query are passed, and the multipart body supplies its own content
            // type.
            service.put(url, null, null, body, headersDelegate, writeListener, null, callback);
        } else {
            service.post(url, null, null, body, headersDelegate, writeListener, null, callback);
        }
    }

    /**
     * The request and the writing of the file run on the network executor; only the listener
     * call comes back to the caller's thread.
     */
    @Override
    public void downloadFileRequest(final String url, final Map<String, String> parameters, final String fileName,
                                    final String directory, final HTTPRequestHeadersDelegate headersDelegate,
                                    final DownloadRequestListener listener) {
        // Captured before the work moves to NetworkExcutor; inside the runnable, myLooper would be
        // that executor thread's.
        final Handler handler = callerHandler();
        NetworkExcutor.execute(new Runnable() {
            @Override
            public void run() {
                // A synchronous get, so the callbacks and the file write run on the executor
                // thread. A null config leaves timeouts to the service.
                service.getSync(url, parameters, null, headersDelegate, null, new HTTPServiceCallback() {
                    @Override
                    public void onResponse(HTTPRequest request, HTTPResponse response) {
                        // On a non-200 answer nothing is written, and the file argument is null.
                        if (response.getCode() != 200) {
                            finish(handler, listener, statusException(response.getCode()), null, null);
                            return;
                        }
                        // The path is directory/fileName, made no matter what the response's own
                        // name or headers say.
                        File file = new File(directory, fileName);
                        try {
                            write(response, file);
                        } catch (IOException e) {
                            LogUtils.e(TAG, "write file error:" + file, e);
                            // A partly written file is deleted, so a failed download leaves no
                            // file behind.
                            file.delete();
                            finish(handler, listener, GPCException.exception("5000"), null, null);
                            return;
                        }
                        // "success" is only reported after write returned without an IOException.
                        finish(handler, listener, GPCException.noneException(), "success", file);
                    }

                    @Override
                    public void onConnectionError(HTTPRequest request, HTTPException exception) {
                        LogUtils.e(TAG, "download error:" + request.getUrl(), exception.getThrowable());
                        finish(handler, listener, transportException(exception), null, null);
                    }
                });
            }
        });
    }

    private static void write(HTTPResponse response, File file) throws IOException {
        // Missing parent directories are created first; mkdirs failing is not checked here, and
        // the FileOutputStream then throws.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // A stream body is copied in 8 KiB chunks, and its stream is closed even when a read
            // or write throws.
            if (response.getBody() instanceof HTTPResponseStreamBody) {
                HTTPResponseStreamBody stream = (HTTPResponseStreamBody) response.getBody();
                try {
                    InputStream in = stream.getInputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    stream.close();
                }
            } else {
                // For a non-stream body, the string is written as UTF-8; a null body gives an
                // empty file.
                String text = bodyOf(response);
                out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            // The output is closed in every case, so the file handle is released before the caller
            // may delete the file.
            out.close();
        }
    }

    private static void finish(Handler handler, final DownloadRequestListener listener, final GPCException exception,
                               final String responseString, final File file) {
        // With no listener nothing is posted, although the download and file write have already
        // run.
        if (listener == null) {
            return;
        }
        // The listener is always called through the handler, never directly on the executor
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadRequestFinished(exception, responseString, file);
            }
        });
    }

    /**
     * A multipart/form-data body of text fields and files, in the order they are added.
     */
    private static class MultipartBody extends HTTPRequestBody {

        /**
         * Hex of System.nanoTime() makes the boundary differ between bodies. Fields, files, end()
         * and getContentType all use this same value.
         */
        private final String boundary = "GPCFormBoundary" + Long.toHexString(System.nanoTime());
        /**
         * byte[] for the text, File for the files' content.
         */
        private final List<Object> parts = new ArrayList<>();

        /**
         * Each field is its own part: boundary line, Content-Disposition header, blank line,
         * value, then CRLF. A null value is sent as empty.
         */
        void field(String name, String value) {
            text("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                    + (value == null ? "" : value) + "\r\n");
        }

        void file(String name, File file, String fileName) {
            // Only the part header is built now. The File itself is stored and its content is read
            // when the body is written, so the file must still exist at that time.
            text("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            parts.add(file);
            text("\r\n");
        }

        MultipartBody end() {
            // The closing boundary ends in "--", which the receiver reads as the end of the form.
            text("--" + boundary + "--\r\n");
            return this;
        }

        private void text(String text) {
            parts.add(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public long length() {
            // Text parts count by their UTF-8 byte length, and files by File.length(), so the
            // total is the exact number of bytes readBytes writes, as long as the files do not
            // change in between.
            long length = 0;
            for (Object part : parts) {
                length += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
            }
            return length;
        }

        @Override
        public void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException {
            long total = length();
            long written = 0;
            // Starts at -1, so the first write always reports, even at 0 percent.
            int percent = -1;
            for (Object part : parts) {
                if (part instanceof File) {
                    InputStream in = new FileInputStream((File) part);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            written += n;
                            // Progress is reported after each chunk of a file and after each text
                            // part.
                            percent = report(listener, written, total, percent);
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    out.write((byte[]) part);
                    written += ((byte[]) part).length;
                    percent = report(listener, written, total, percent);
                }
            }
        }

        /**
         * Tells the listener when the written share reaches a new whole percent.
         */
        private static int report(HTTPRequestWriteListener listener, long written, long total, int lastPercent) {
            // A total of 0 or less reports 100 and avoids dividing by zero. For example, with 250
            // of 1000 bytes written, 250 * 100 / 1000 = 25. A second write that is still at 25
            // percent is not reported.
            int percent = total <= 0 ? 100 : (int) (written * 100 / total);
            if (listener != null && percent != lastPercent) {
                listener.onWritePercent(percent);
            }
            return percent;
        }

        @Override
        public String getContentType() {
            // The boundary sent in this header has to be the same one that separates the parts in
            // the body.
            return "multipart/form-data; boundary=" + boundary;
        }
    }
}
