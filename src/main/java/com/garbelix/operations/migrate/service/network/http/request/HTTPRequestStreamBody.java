package com.garbelix.operations.migrate.service.network.http.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body read from a stream while it is written; its length is not known beforehand. The stream
 * can be written once, and is not closed here (it belongs to the caller).
 */
public class HTTPRequestStreamBody extends HTTPRequestBody {

    private final InputStream inputStream;

    public HTTPRequestStreamBody(InputStream inputStream) {
        super("application/octet-stream");
        this.inputStream = inputStream;
    }

    @Override
    public long length() {
        return -1;
    }

    @Override
    public void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        // Copies until the end of the stream. An IOException from either the stream or out goes up
        // to the caller.
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The size is unknown, so no progress is told along the way, only 100 at the end.
        if (listener != null) {
            listener.onWritePercent(100);
        }
    }
}
