/*
 * Runs GET, form-POST and file-download requests against full URLs through one shared
 * HTTPClientImpl and turns each outcome into a GPCException code for the listener. GET and POST
 * are enqueued and report the status and body text, and any status the server sends counts as an
 * answer at this level. A download runs synchronously on the network executor, accepts only a 200,
 * streams the body to disk and posts progress and the final result through a Handler bound to the
 * caller's looper. Transport failures on both paths are mapped the same way by transportException.
 */
package com.garbelix.operations.migrate.service.request.general;

import android.os.Handler;
import android.os.Looper;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.network.NetworkExcutor;
import com.garbelix.operations.migrate.service.network.http.HTTPCallback;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseStreamBody;
import com.garbelix.operations.migrate.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * ILegacyServiceClient over one HTTPClientImpl. Listeners are called on the thread that made the
 * call (its looper), or on the main thread.
 */
public class LegacyServiceClient implements ILegacyServiceClient {

    private static final String TAG = "LegacyServiceClient";

    /**
     * One client serves every request this instance makes; each call builds its own HTTPRequest,
     * so no per-request state lives in this class.
     */
    private final HTTPClientImpl client = new HTTPClientImpl();

    /**
     * Used only by getRequest and postRequest; downloadFileRequest sets no request config and
     * passes both timeouts to no one.
     */
    private static HTTPRequestConfig config(int connectTimeout, int readTimeout) {
        HTTPRequestConfig config = new HTTPRequestConfig();
        config.setConnectTimeOut(connectTimeout);
        config.setReadTimeOut(readTimeout);
        return config;
    }

    /**
     * No answer: "3000" when the request could not be made as asked (URL, method), "4000" when it
     * could not be sent or read; the transport error's code is underneath.
     */
    private static GPCException transportException(HTTPException exception) {
        // For example, INVALID_REQUEST_URL gives "3000" over the string of that error's numeric
        // code; every other error kind falls to "4000".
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
        // The empty-string concatenation turns the error's int code into the String form that
        // GPCException.exception takes.
        return GPCException.exception(code).underlyingException(GPCException.exception("" + exception.getError().getCode()));
    }

    /**
     * Shared by getRequest and postRequest: the request is enqueued, so this returns at once and
     * the listener runs later from the client's callback. A null listener is allowed, and the
     * outcome is then dropped.
     */
    private void send(HTTPRequest request, final GeneralRequestListener listener) {
        client.request(request).enqueue(new HTTPCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                // Any status, 200 or 500 alike, is passed on with noneException, so callers must
                // check statusCode themselves; a missing body gives a null string.
                String body = response.getBody() != null ? response.getBody().getString() : null;
                if (listener != null) {
                    listener.onGeneralRequestFinished(GPCException.noneException(), response.getCode(), body);
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException exception) {
                // Logging happens before the listener check, so failures still reach the log when
                // no one listens.
                Log.e(TAG, "request error:" + request.getUrl(), exception.getThrowable());
                if (listener != null) {
                    // A status of 0 and a null body are how the listener tells "no answer" from a
                    // real response.
                    listener.onGeneralRequestFinished(transportException(exception), 0, null);
                }
            }
        });
    }

    @Override
    public void getRequest(String url, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                           HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener) {
        // Here the parameters are given to url(...), whereas postRequest passes them to
        // HTTPRequestStringBody as the body.
        HTTPRequest request = new HTTPRequest.Builder()
                .url(url, parameters)
                .method("GET")
                .headersDelegate(headersDelegate)
                .requestConfig(config(connectTimeout, readTimeout))
                .build();
        send(request, listener);
    }

    @Override
    public void postRequest(String url, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                            HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener) {
        // The URL is used as given, and the parameters travel only in the form body built by
        // HTTPRequestStringBody.
        HTTPRequest request = new HTTPRequest.Builder()
                .url(url)
                .method("POST")
                .body(new HTTPRequestStringBody(parameters))
                .headersDelegate(headersDelegate)
                .requestConfig(config(connectTimeout, readTimeout))
                .build();
        send(request, listener);
    }

    /**
     * The request and the writing of the file run on the network executor; only the listener
     * calls come back to the caller's thread.
     */
    @Override
    public void downloadFileRequest(String url, HashMap<String, String> parameters, final String fileName,
                                    final String directory, HTTPRequestHeadersDelegate headersDelegate,
                                    final DownloadRequestListener listener) {
        // The handler is taken before the work is handed off: the calling thread's looper, or the
        // main looper when that thread has none (a plain worker thread). Every progress and finish
        // call is posted there.
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        final HTTPRequest request = new HTTPRequest.Builder()
                .url(url, parameters)
                .method("GET")
                .headersDelegate(headersDelegate)
                .build();
        // execute() blocks, so the whole download runs on the executor thread; each branch below
        // ends with a single finish call followed by a return.
        NetworkExcutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                HTTPResponse response;
                try {
                    response = client.request(request).execute();
                } catch (HTTPException e) {
                    Log.e(TAG, "download error:" + request.getUrl(), e.getThrowable());
                    finish(handler, listener, transportException(e), null, null, null);
                    return;
                }
                // Only 200 is accepted. For example, a 404 reports "6000" over "404" together with
                // the body text and the response headers, and no file is created.
                if (response.getCode() != 200) {
                    String body = response.getBody() != null ? response.getBody().getString() : null;
                    finish(handler, listener, GPCException.exception("6000").underlyingException(
                            GPCException.exception("" + response.getCode())), body, null, response);
                    return;
                }
                // The target file is opened only after the status check, so a rejected answer
                // leaves nothing on disk; FileOutputStream overwrites any existing file at that
                // path.
                File file = new File(directory, fileName);
                try {
                    write(response, file, handler, listener);
                } catch (IOException e) {
                    Log.e(TAG, "write file error:" + file, e);
                    // Deleting the partly written file keeps truncated data from staying at the
                    // path; the listener then gets "5000" with a null file.
                    file.delete();
                    finish(handler, listener, GPCException.exception("5000"), null, null, response);
                    return;
                }
                finish(handler, listener, GPCException.noneException(), "success", file, response);
            }
        });
    }

    /**
     * Copies the body to the file in 8 KB chunks and posts a progress value to the handler after
     * each chunk.
     */
    private static void write(HTTPResponse response, File file, final Handler handler,
                              final DownloadRequestListener listener) throws IOException {
        InputStream in;
        // A stream body is copied as it arrives. Any other body is read as one string and
        // re-encoded as UTF-8, and a null body yields an empty file.
        if (response.getBody() instanceof HTTPResponseStreamBody) {
            in = ((HTTPResponseStreamBody) response.getBody()).getInputStream();
        } else {
            String text = response.getBody() != null ? response.getBody().getString() : "";
            in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
        // A value of -1 means the length is unknown. Long.parseLong throws NumberFormatException
        // for a null or non-numeric header, which keeps -1 and turns progress reports off.
        long total = -1;
        try {
            total = Long.parseLong(response.getHeaders().get("Content-Length"));
        } catch (NumberFormatException e) {
            Log.d(TAG, "no content length.");
        }
        // Missing parent directories are created first; if that fails, the FileOutputStream below
        // throws IOException and the caller reports "5000".
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long written = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                written += n;
                // For example, 16384 bytes written of a Content-Length of 65536 gives 25.0. The
                // value is held in a final local because the Runnable reads it later on the
                // handler's thread.
                if (total > 0 && listener != null) {
                    final float progress = written * 100f / total;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProgress(progress);
                        }
                    });
                }
            }
        } finally {
            // Closes the file and, for a stream body, the response stream, whether the copy
            // finished or threw.
            out.close();
            if (response.getBody() instanceof HTTPResponseStreamBody) {
                ((HTTPResponseStreamBody) response.getBody()).close();
            }
        }
    }

    /**
     * Posts the result to the handler's thread, passing the response headers when a response
     * exists and null after a transport failure. With no listener, nothing is posted.
     */
    private static void finish(Handler handler, final DownloadRequestListener listener, final GPCException exception,
                               final String responseString, final File file, final HTTPResponse response) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadRequestFinished(exception, responseString, file,
                        response != null ? response.getHeaders() : null);
            }
        });
    }
}
