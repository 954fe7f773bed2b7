package com.garbelix.operations.migrate.service.network.http.request;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart body: each part is its header lines and its body between boundary lines
 * ("--boundary"), ended by "--boundary--". The caller sets the matching
 * "multipart/form-data;boundary=..." content type.
 */
public class HTTPRequestMultipartBody extends HTTPRequestBody {

    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DASHES = "--".getBytes(StandardCharsets.UTF_8);

    private final byte[] boundary;
    private final List<HTTPRequestBody> bodies;
    private final List<List<String>> heads;

    private HTTPRequestMultipartBody(Build build) {
        // e.g. boundary "xyz" gives "multipart/form-data; boundary=xyz", with a space after ';'.
        super("multipart/form-data; boundary=" + new String(build.boundary, StandardCharsets.UTF_8));
        this.boundary = build.boundary;
        // Copied, so later appendBody calls on the builder do not change a body already built.
        this.bodies = new ArrayList<>(build.bodies);
        this.heads = new ArrayList<>(build.heads);
    }

    /**
     * The sum of the framing and the parts; -1 when a part's length is unknown (a stream).
     */
    @Override
    public long length() {
        long length = 0;
        for (int i = 0; i < bodies.size(); i++) {
            long partLength = bodies.get(i).length();
            // One part of unknown length makes the whole length unknown.
            if (partLength < 0) {
                return -1;
            }
            length += DASHES.length + boundary.length + CRLF.length;
            for (String head : heads.get(i)) {
                length += head.getBytes(StandardCharsets.UTF_8).length + CRLF.length;
            }
            // The blank CRLF after the heads, the part itself, and the CRLF before the next
            // boundary line.
            length += CRLF.length + partLength + CRLF.length;
        }
        // Closing line "--b--\r\n". e.g. boundary "b", one 10-byte head and a 5-byte part: 5 + 12
        // + 9 + 7 = 33. With no parts, only the closing line counts.
        return length + DASHES.length + boundary.length + DASHES.length + CRLF.length;
    }

    /**
     * Tells the listener the share of parts written after each part.
     */
    @Override
    public void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException {
        for (int i = 0; i < bodies.size(); i++) {
            out.write(DASHES);
            out.write(boundary);
            out.write(CRLF);
            for (String head : heads.get(i)) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(CRLF);
            }
            out.write(CRLF);
            // Parts get no listener. Progress is told per whole part below.
            bodies.get(i).readBytes(out, null);
            out.write(CRLF);
            if (listener != null) {
                // e.g. 3 parts give 33, 66 and 100. Integer division rounds down, and the last
                // part always gives 100. With no parts, nothing is told.
                listener.onWritePercent((i + 1) * 100 / bodies.size());
            }
        }
        out.write(DASHES);
        out.write(boundary);
        out.write(DASHES);
        out.write(CRLF);
    }

    public static class Build {

        /**
         * The boundary must not occur in any part's bytes, or a reader splits the part there.
         */
        private byte[] boundary = new byte[0];
        private final List<HTTPRequestBody> bodies = new ArrayList<>();
        private final List<List<String>> heads = new ArrayList<>();

        /**
         * Adds a part with its header lines (e.g. "Content-Disposition: form-data; name=\"a\"").
         */
        public Build appendBody(HTTPRequestBody body, List<String> bodyHeads) {
            bodies.add(body);
            // A null head list becomes an empty one, so bodies and heads stay the same size and
            // index i pairs them.
            heads.add(bodyHeads != null ? bodyHeads : new ArrayList<String>());
            return this;
        }

        public Build boundary(byte[] boundary) {
            this.boundary = boundary;
            return this;
        }

        public HTTPRequestMultipartBody build() {
            return new HTTPRequestMultipartBody(this);
        }
    }
}
