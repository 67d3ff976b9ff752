/*
 * Gathers the shared ways of doing I/O: one HTTP communicator and two Pipelines, one for blocking
 * network work and one for computing.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.async.Pipeline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The ways to the server and to worker threads: {@link #http} for requests, {@link #network} for
 * work that waits on the network, {@link #cpu} for computing.
 */
public class Bus {
    private static final int NETWORK_THREADS = 4;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public final Communicator http = new Communicator() {
        @Override
        public HttpResponse get(URL url, Map<String, String> headers) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Sends the request. Codes below 400 return the body stream; other codes return the
            // error stream, which HttpURLConnection may give as null when there is no body.
            int code = connection.getResponseCode();
            return new HttpResponse(code, code < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream());
        }
    };

    public final Pipeline network = new Pipeline("network", NETWORK_THREADS);

    /**
     * Uses at least two threads even on one core; a device with 8 cores gets 8.
     */
    public final Pipeline cpu = new Pipeline("cpu", Math.max(2, Runtime.getRuntime().availableProcessors()));
}
