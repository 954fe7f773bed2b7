/*
 * Sends a fixed byte array in one write, then reports 100 percent; its length is the array size,
 * known before writing.
 */
package com.garbelix.operations.migrate.service.network.http.request;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A body of bytes held in memory.
 */
public class HTTPRequestBytesBody extends HTTPRequestBody {

    private final byte[] bytes;

    public HTTPRequestBytesBody(byte[] bytes) {
        super("application/octet-stream");
        // A null array becomes empty, so length() is 0 and nothing is written.
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException {
        out.write(bytes);
        if (listener != null) {
            listener.onWritePercent(100);
        }
    }
}
