package com.garbelix.operations.migrate.service.network.http.response;

import com.garbelix.operations.migrate.service.network.http.HTTPConnection;
import com.garbelix.operations.migrate.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A body left on the open connection, for its reader to stream; closing it closes the
 * connection.
 */
public class HTTPResponseStreamBody extends HTTPResponseBody implements Closeable {

    private static final String TAG = "HTTPResponseStreamBody";

    private InputStream inputStream;
    private HTTPConnection connection;
    /**
     * The whole body, once getString has read it.
     */
    private byte[] readBytes;

    /**
     * From here on this body owns the connection. close() or getString() disconnects it.
     */
    public HTTPResponseStreamBody(InputStream inputStream, HTTPConnection connection) {
        this.inputStream = inputStream;
        this.connection = connection;
    }

    /**
     * The body stream; after getString, the bytes it read.
     */
    public InputStream getInputStream() {
        // After getString, each call returns a new stream over the same bytes, starting at the
        // beginning.
        if (readBytes != null) {
            return new ByteArrayInputStream(readBytes);
        }
        return inputStream;
    }

    /**
     * Reads the rest of the stream, closes the connection and returns the text; null when the
     * read fails.
     */
    @Override
    public String getString() {
        if (readBytes == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Set only when the whole stream was read, so a failed read leaves it null.
                readBytes = out.toByteArray();
            } catch (IOException e) {
                Log.e(TAG, "read body error.", e);
                // The connection is closed by then, so the stream cannot be read again.
                return null;
            } finally {
                // Closes on every path. After getString the connection is gone and getInputStream
                // serves the kept bytes.
                close();
            }
        }
        // Later calls decode the kept bytes without reading again.
        return new String(readBytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // The stream is closed before the disconnect. A failure to close it is logged, and the
        // disconnect still happens.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        if (connection != null) {
            connection.disconnect();
        }
    }
}
