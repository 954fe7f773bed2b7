/*
 * Wraps one java.net HttpURLConnection per instance: openConnection makes it from the request's
 * URL, the setters and headers pass straight through, and each verb method sets the request method
 * and then either streams the body or connects with none. The response reads and disconnect act on
 * that same connection, so openConnection must run before every other call except isConnected and
 * disconnect.
 */
package com.garbelix.operations.migrate.service.network.http;

import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBody;
import com.garbelix.operations.migrate.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * HTTPConnection over java.net.HttpURLConnection (HttpsURLConnection for https URLs).
 */
public class HTTPConnectionImpl implements HTTPConnection {

    private static final String TAG = "HTTPConnectionImpl";

    private HttpURLConnection connection;

    public HTTPConnectionImpl() {
    }

    @Override
    public void openConnection(HTTPRequest request) throws IOException {
        // URL.openConnection only builds the connection object; nothing goes on the network until
        // a verb method connects or writes.
        URLConnection urlConnection = request.getUrl().openConnection();
        // A URL of another scheme, such as file:, fails here and leaves the field as it was.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("not an http(s) url: " + request.getUrl());
        }
        connection = (HttpURLConnection) urlConnection;
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public void headers(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // A header without a name or value is not sent.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // setRequestProperty replaces any earlier value under the same name, so a later
            // headers call wins.
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void list(HTTPRequest request) throws IOException {
        connection.setRequestMethod("GET");
        // A GET carries a body only when the request asks for output.
        if (request.enableDoOutput() && request.getBody() != null) {
            writeBody(request);
        } else {
            connection.connect();
        }
    }

    @Override
    public void head(HTTPRequest request) throws IOException {
        connection.setRequestMethod("HEAD");
        connection.connect();
    }

    @Override
    public void create(HTTPRequest request) throws IOException {
        connection.setRequestMethod("POST");
        send(request);
    }

    @Override
    public void update(HTTPRequest request) throws IOException {
        connection.setRequestMethod("PUT");
        send(request);
    }

    @Override
    public void patch(HTTPRequest request) throws IOException {
        try {
            connection.setRequestMethod("PATCH");
        } catch (ProtocolException e) {
            // java.net's HttpURLConnection knows no PATCH: send a POST that names it.
            Log.d(TAG, "PATCH unsupported, sent as POST with X-HTTP-Method-Override.");
            // The override header is set after the caller's headers, so it replaces any value they
            // gave under that name.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        send(request);
    }

    /**
     * POST, PUT and the PATCH fallback write the body whenever there is one; with none they
     * connect and send an empty request.
     */
    private void send(HTTPRequest request) throws IOException {
        if (request.getBody() != null) {
            writeBody(request);
        } else {
            connection.connect();
        }
    }

    private void writeBody(HTTPRequest request) throws IOException {
        HTTPRequestBody body = request.getBody();
        // A Content-Type from the caller's headers wins; the body's own type fills in only when
        // none was set.
        if (connection.getRequestProperty("Content-Type") == null && body.getContentType() != null) {
            connection.setRequestProperty("Content-Type", body.getContentType());
        }
        // getOutputStream throws unless output is enabled, and it connects by itself, which is why
        // this path never calls connect().
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        try {
            body.readBytes(out, request.getWriteListener());
            out.flush();
        } finally {
            // The stream is closed even when readBytes throws, and the exception still reaches the
            // caller.
            out.close();
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        // Sends the request first if no verb method has connected yet, and gives -1 when the reply
        // is not valid HTTP.
        return connection.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // For a status of 400 or more this throws, and the body must be read from getErrorStream
        // instead.
        return connection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Null when there was no error status or nothing has been sent.
        return connection.getErrorStream();
    }

    @Override
    public void disconnect() {
        // The null check lets cleanup run even after openConnection failed.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
