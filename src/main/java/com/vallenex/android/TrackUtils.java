package com.vallenex.android;

import com.vallenex.android.playback.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Naming and ordering of a stream's audio and subtitle tracks.
 */
public class TrackUtils {

    private TrackUtils() {
    }

    /**
     * Gives each track found in languageStreamsMap (by its code, else by its code's language part,
     * e.g. "en" for "en-GB") that entry's name and priority, then sorts tracks in place: found
     * tracks by priority, the rest after them; equal ones keep their order. Returns the new index
     * of the track at selected, or selected itself when it is not an index of tracks.
     */
    public static int renameAndSortAudioTracks(int selected, Map<String, Track> languageStreamsMap, Track[] tracks) {
        Track selectedTrack = selected >= 0 && selected < tracks.length ? tracks[selected] : null;
        final List<Track> known = new ArrayList<>();
        for (Track track : tracks) {
            Track entry = findEntry(languageStreamsMap, track.getLangCode());
            if (entry != null) {
                track.setName(entry.getName());
                track.setPriority(entry.getPriority());
                known.add(track);
            }
        }
        Arrays.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track a, Track b) {
                boolean aKnown = known.contains(a);
                boolean bKnown = known.contains(b);
                if (aKnown && bKnown) {
                    return Byte.compare(a.getPriority(), b.getPriority());
                }
                return Boolean.compare(bKnown, aKnown);
            }
        });
        return selectedTrack != null ? Arrays.asList(tracks).indexOf(selectedTrack) : selected;
    }

    private static Track findEntry(Map<String, Track> languageStreamsMap, String langCode) {
        if (langCode == null) {
            return null;
        }
        String code = langCode.toLowerCase(Locale.US);
        Track entry = languageStreamsMap.get(code);
        return entry != null ? entry : languageStreamsMap.get(code.split("-")[0]);
    }

    /**
     * The language name of the track at position, or "" when there is none.
     */
    public static String getSelectedTrackLanguage(Track[] tracks, int position) {
        if (tracks == null || position < 0 || position >= tracks.length || tracks[position] == null) {
            return "";
        }
        String name = tracks[position].getLanguageName();
        return name != null ? name : "";
    }

    /**
     * The language names of tracks, comma-separated.
     */
    public static String getSubtitleList(Track[] tracks) {
        StringBuilder list = new StringBuilder();
        if (tracks != null) {
            for (Track track : tracks) {
                if (list.length() > 0) {
                    list.append(',');
                }
                list.append(track.getLanguageName());
            }
        }
        return list.toString();
    }
}
