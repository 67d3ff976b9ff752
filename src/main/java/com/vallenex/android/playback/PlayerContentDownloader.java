package com.vallenex.android.playback;

import com.vallenex.android.utils.ItvLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores an HLS stream on the device for offline playback: the media playlist and its segments
 * go into a folder, one segment file at a time, and a local playlist (LOCAL_PLAYLIST) naming the
 * local segment files is written when all are there. Downloads run one after another on one
 * thread. A paused download keeps its finished segments, so starting it again continues where it
 * stopped; a cancelled one loses its folder.
 */
public class PlayerContentDownloader {
    private static final String TAG = "PlayerContentDownloader";

    public static final String LOCAL_PLAYLIST = "index.m3u8";

    private static final int TIMEOUT_MS = 15000;

    /**
     * Told on the download thread.
     */
    public interface Listener {
        /** {@code done} of {@code total} segments are stored, {@code bytes} in all. */
        void onProgress(String id, int done, int total, long bytes);

        void onCompleted(String id, long bytes);

        void onFailed(String id, Exception error);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Task> tasks = new HashMap<>();
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Queues the download of the playlist at {@code playlistUrl} into {@code dir}; requests carry
     * {@code headers}. An id already queued or running is left as it is.
     */
    public synchronized void start(String id, String playlistUrl, Map<String, String> headers, File dir) {
        if (tasks.containsKey(id)) {
            return;
        }
        Task task = new Task(id, playlistUrl, headers, dir);
        tasks.put(id, task);
        executor.execute(task);
    }

    /**
     * Stops the download after the segment being stored; its files stay.
     */
    public synchronized void pause(String id) {
        Task task = tasks.remove(id);
        if (task != null) {
            task.stopped = true;
        }
    }

    /**
     * Stops the download and deletes its folder (on the download thread), then runs
     * {@code onDeleted} there.
     */
    public synchronized void cancel(String id, final File dir, final Runnable onDeleted) {
        pause(id);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                delete(dir);
                if (onDeleted != null) {
                    onDeleted.run();
                }
            }
        });
    }

    public synchronized boolean isQueued(String id) {
        return tasks.containsKey(id);
    }

    /**
     * Stops every download; their files stay.
     */
    public synchronized void release() {
        for (Task task : tasks.values()) {
            task.stopped = true;
        }
        tasks.clear();
        executor.shutdown();
    }

    private synchronized void finished(Task task) {
        if (tasks.get(task.id) == task) {
            tasks.remove(task.id);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            ItvLog.w(TAG, "Could not delete " + file);
        }
    }

    private class Task implements Runnable {
        final String id;
        final String playlistUrl;
        final Map<String, String> headers;
        final File dir;
        volatile boolean stopped;

        Task(String id, String playlistUrl, Map<String, String> headers, File dir) {
            this.id = id;
            this.playlistUrl = playlistUrl;
            this.headers = headers;
            this.dir = dir;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            try {
                download();
            } catch (IOException e) {
                ItvLog.w(TAG, "Download of " + id + " failed", e);
                finished(this);
                if (!stopped && listener != null) {
                    listener.onFailed(id, e);
                }
            }
        }

        private void download() throws IOException {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            URL base = new URL(playlistUrl);
            String[] lines = new String(read(base), StandardCharsets.UTF_8).split("\r?\n");
            List<URL> segments = new ArrayList<>();
            StringBuilder local = new StringBuilder();
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    local.append(line).append('\n');
                } else {
                    local.append(segmentName(segments.size())).append('\n');
                    segments.add(new URL(base, trimmed));
                }
            }
            long bytes = 0;
            for (int i = 0; i < segments.size(); i++) {
                if (stopped) {
                    return;
                }
                File file = new File(dir, segmentName(i));
                if (!file.exists()) {
                    File part = new File(dir, segmentName(i) + ".part");
                    try (OutputStream out = new FileOutputStream(part)) {
                        out.write(read(segments.get(i)));
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("Cannot store " + file);
                    }
                }
                bytes += file.length();
                if (listener != null && !stopped) {
                    listener.onProgress(id, i + 1, segments.size(), bytes);
                }
            }
            try (OutputStream out = new FileOutputStream(new File(dir, LOCAL_PLAYLIST))) {
                out.write(local.toString().getBytes(StandardCharsets.UTF_8));
            }
            finished(this);
            if (listener != null && !stopped) {
                listener.onCompleted(id, bytes);
            }
        }

        private byte[] read(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Response code " + code + " for " + url);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String segmentName(int index) {
        return "segment" + index + ".ts";
    }
}
