/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Part of the stand-in player
 * VOCommonPlayerImpl.
 */
package com.visualon.OSMPPlayerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HLS source read over http(s) or file: its audio and subtitle renditions (from the master
 * playlist's #EXT-X-MEDIA entries) and the length of its media playlist (the sum of #EXTINF
 * durations). A media playlist without #EXT-X-ENDLIST is live; its length is then the size of the
 * live window. A source URL that names a media playlist directly has no renditions.
 */
final class HlsSource {

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PLAYLIST_BYTES = 1024 * 1024;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"([^\"]*)\"|[^,]*)");

    /** One #EXT-X-MEDIA entry. */
    static final class Rendition {
        final String name;
        final String language;
        final boolean isDefault;

        Rendition(String name, String language, boolean isDefault) {
            this.name = name;
            this.language = language;
            this.isDefault = isDefault;
        }
    }

    final List<Rendition> audio;
    final List<Rendition> subtitles;
    final long lengthMs;
    final boolean live;

    private HlsSource(List<Rendition> audio, List<Rendition> subtitles, long lengthMs, boolean live) {
        this.audio = audio;
        this.subtitles = subtitles;
        this.lengthMs = lengthMs;
        this.live = live;
    }

    /**
     * Reads the playlist at url and, for a master playlist, the media playlist of its first
     * variant. Blocks; an unreachable or malformed source throws IOException.
     */
    static HlsSource load(String url) throws IOException {
        URL masterUrl = new URL(url);
        List<String> lines = read(masterUrl);
        if (!isMaster(lines)) {
            return fromMediaPlaylist(lines, Collections.<Rendition>emptyList(),
                    Collections.<Rendition>emptyList());
        }

        List<Map<String, String>> media = new ArrayList<>();
        Map<String, String> variant = null;
        String variantUri = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#EXT-X-MEDIA:")) {
                media.add(attributes(line.substring("#EXT-X-MEDIA:".length())));
            } else if (variantUri == null && line.startsWith("#EXT-X-STREAM-INF:")) {
                variant = attributes(line.substring("#EXT-X-STREAM-INF:".length()));
                variantUri = nextUri(lines, i + 1);
            }
        }
        if (variantUri == null) {
            throw new IOException("Master playlist without a variant URI: " + url);
        }
        List<Rendition> audio = renditions(media, "AUDIO", variant.get("AUDIO"));
        List<Rendition> subtitles = renditions(media, "SUBTITLES", variant.get("SUBTITLES"));
        return fromMediaPlaylist(read(new URL(masterUrl, variantUri)), audio, subtitles);
    }

    private static HlsSource fromMediaPlaylist(List<String> lines, List<Rendition> audio,
                                               List<Rendition> subtitles) throws IOException {
        double seconds = 0;
        int segments = 0;
        boolean ended = false;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Bad #EXTINF line: " + line, e);
                }
                segments++;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        if (segments == 0) {
            throw new IOException("Media playlist without segments");
        }
        return new HlsSource(audio, subtitles, Math.round(seconds * 1000), !ended);
    }

    private static boolean isMaster(List<String> lines) {
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                return true;
            }
        }
        return false;
    }

    private static String nextUri(List<String> lines, int from) {
        for (int i = from; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    /**
     * Renditions of one type; those of the variant's group if it names one.
     */
    private static List<Rendition> renditions(List<Map<String, String>> media, String type, String groupId) {
        List<Rendition> result = new ArrayList<>();
        for (Map<String, String> attrs : media) {
            if (type.equals(attrs.get("TYPE")) && (groupId == null || groupId.equals(attrs.get("GROUP-ID")))) {
                result.add(new Rendition(attrs.get("NAME"), attrs.get("LANGUAGE"), "YES".equals(attrs.get("DEFAULT"))));
            }
        }
        return result;
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> attrs = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) {
            attrs.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2).trim());
        }
        return attrs;
    }

    /**
     * The playlist's trimmed lines; the first must be #EXTM3U.
     */
    private static List<String> read(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
                if (bytes.size() > MAX_PLAYLIST_BYTES) {
                    throw new IOException("Playlist too large: " + url);
                }
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            lines.add(line.trim());
        }
        if (lines.isEmpty() || !lines.get(0).equals("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + url);
        }
        return lines;
    }
}
