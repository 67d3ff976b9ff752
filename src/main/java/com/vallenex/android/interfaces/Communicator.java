package com.vallenex.android.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Makes HTTP requests.
 */
public interface Communicator {

    /**
     * Sends a GET to {@code url} with {@code headers} (may be null). The caller closes the
     * response.
     */
    HttpResponse get(URL url, Map<String, String> headers) throws IOException;

    /**
     * A status code and the body stream (the error body for failures, possibly null).
     */
    class HttpResponse {
        public final int code;
        public final InputStream stream;

        public HttpResponse(int code, InputStream stream) {
            this.code = code;
            this.stream = stream;
        }

        /**
         * Reads the whole body as UTF-8 text and closes the response.
         */
        public String read() throws IOException {
            if (stream == null) {
                return "";
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                close();
            }
        }

        public void close() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // nothing left to release
                }
            }
        }
    }
}
