/*
 * Turns the Cast item's track list into separate audio and subtitle lists of Track, picks the
 * entry to preselect in each, and builds the choice dialog. The preselection reads the last choice
 * from the Cast manager first and falls back to the session's preferred languages. Confirming the
 * dialog sends the chosen Cast track ids to the receiver and writes the chosen list indexes back
 * to the Cast manager, so the next opening starts from them. Radio button ids are list indexes,
 * which ties the dialog's answer back to the lists.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.playback.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The audio and subtitle tracks of what the Cast receiver plays, and the dialog to choose them.
 */
public final class CastMediaStreamSelector {

    private CastMediaStreamSelector() {
    }

    /**
     * The audio tracks and the subtitle tracks of {@code mediaTracks}, each with the index of the
     * one to play: the one chosen last for this item, else the first of the session's preferred
     * languages the item has, else -1.
     */
    public static Pair<Pair<Integer, List<Track>>, Pair<Integer, List<Track>>> getAudioSubsPair(
            List<MediaTrack> mediaTracks, Context context, ItvSession session) {
        List<Track> audio = tracksOf(mediaTracks, MediaTrack.TYPE_AUDIO, context);
        List<Track> subtitles = tracksOf(mediaTracks, MediaTrack.TYPE_TEXT, context);
        CastManager castManager = CastManager.getInstance();
        // With no session data there are no preferences, and preferredIndex then gives -1.
        SessionDataManager sessionData = session.getSessionData();
        int audioIndex = castManager.getLastSelectedAudioIndex();
        // The stored index is used only if it fits this item's list: a stored 2 with only two
        // audio tracks falls back to the preferred languages.
        if (audioIndex < 0 || audioIndex >= audio.size()) {
            audioIndex = preferredIndex(audio, sessionData != null ? sessionData.getPreferredAudio() : null);
        }
        int subtitleIndex = castManager.getLastSelectedSubtitleIndex();
        if (subtitleIndex < 0 || subtitleIndex >= subtitles.size()) {
            subtitleIndex = preferredIndex(subtitles, sessionData != null ? sessionData.getPreferredSubtitles() : null);
        }
        return new Pair<>(new Pair<>(audioIndex, audio), new Pair<>(subtitleIndex, subtitles));
    }

    /**
     * Lets the user choose the audio and subtitle track of what {@code client} plays; the choice
     * is made active on the receiver and kept for the item.
     */
    public static void show(Activity activity, final RemoteMediaClient client) {
        // getMediaInfo must not be null here; the controller's tracks button checks it before
        // calling.
        List<MediaTrack> mediaTracks = client.getMediaInfo().getMediaTracks();
        Pair<Pair<Integer, List<Track>>, Pair<Integer, List<Track>>> tracks =
                getAudioSubsPair(mediaTracks, activity, ItvSession.getInstance());
        final List<Track> audio = tracks.first.second;
        final List<Track> subtitles = tracks.second.second;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.cast_stream_selector_padding);
        content.setPadding(padding, padding, padding, 0);
        final RadioGroup audioGroup = addGroup(activity, content, R.string.cast_audio, audio, tracks.first.first, false);
        final RadioGroup subtitleGroup = addGroup(activity, content, R.string.cast_subtitles, subtitles, tracks.second.first, true);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.cast_tracks)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked ids are list indexes; -1 stands for nothing checked or for the
                        // "off" button, and either adds no id for that group.
                        int audioIndex = audioGroup.getCheckedRadioButtonId();
                        int subtitleIndex = subtitleGroup.getCheckedRadioButtonId();
                        List<Long> ids = new ArrayList<>();
                        // Only in-range indexes add an id, so with no audio checked and subtitles
                        // off the array sent is empty.
                        if (audioIndex >= 0 && audioIndex < audio.size()) {
                            ids.add((long) audio.get(audioIndex).getArrIndex());
                        }
                        if (subtitleIndex >= 0 && subtitleIndex < subtitles.size()) {
                            ids.add((long) subtitles.get(subtitleIndex).getArrIndex());
                        }
                        long[] active = new long[ids.size()];
                        for (int i = 0; i < active.length; i++) {
                            active[i] = ids.get(i);
                        }
                        // The receiver takes Cast track ids, not list indexes, hence the mapping
                        // through getArrIndex; the indexes are what is stored, since
                        // getAudioSubsPair checks them against the lists.
                        client.setActiveMediaTracks(active);
                        CastManager.getInstance().setLastSelectedAudioIndex(audioIndex);
                        CastManager.getInstance().setLastSelectedSubtitleIndex(subtitleIndex);
                    }
                })
                .show();
    }

    /** A titled group of the tracks; button ids are track indexes, -1 is "off". */
    private static RadioGroup addGroup(Context context, LinearLayout content, int titleRes, List<Track> tracks,
                                       int checked, boolean withOff) {
        TextView title = new TextView(context);
        title.setText(titleRes);
        content.addView(title);
        RadioGroup group = new RadioGroup(context);
        // The "off" button comes first and carries id -1, the same value getCheckedRadioButtonId
        // reports when nothing is checked, so both read as no subtitles.
        if (withOff) {
            group.addView(radio(context, -1, context.getString(R.string.cast_subtitles_off)));
        }
        for (int i = 0; i < tracks.size(); i++) {
            group.addView(radio(context, i, tracks.get(i).getLanguageName()));
        }
        // An audio group with no preselected track is left with nothing checked; with withOff,
        // check runs even for -1, which on a RadioGroup clears the selection.
        if (checked >= 0 || withOff) {
            group.check(checked);
        }
        content.addView(group);
        return group;
    }

    private static RadioButton radio(Context context, int id, String text) {
        RadioButton button = new RadioButton(context);
        button.setId(id);
        button.setText(text);
        return button;
    }

    private static List<Track> tracksOf(List<MediaTrack> mediaTracks, int type, Context context) {
        List<Track> tracks = new ArrayList<>();
        // A null track list gives empty lists, so both preselections end up -1.
        if (mediaTracks == null) {
            return tracks;
        }
        for (MediaTrack mediaTrack : mediaTracks) {
            if (mediaTrack.getType() == type) {
                // Only the language and the Cast track id, narrowed to int, come from the
                // MediaTrack; the other arguments are fixed.
                tracks.add(new Track(context, mediaTrack.getLanguage(), -1, (byte) 0, (int) mediaTrack.getId()));
            }
        }
        return tracks;
    }

    /** The first track whose language (ISO 639-2) comes first among {@code preferred}, or -1. */
    private static int preferredIndex(List<Track> tracks, String[] preferred) {
        if (preferred == null) {
            return -1;
        }
        // Preference order beats track order: with preferred {"fra", "eng"} and tracks [eng, fra],
        // fra is matched first, so index 1 is returned.
        for (String language : preferred) {
            for (int i = 0; i < tracks.size(); i++) {
                String code = tracks.get(i).getLangCode();
                // Codes are brought to three letters before comparing, so a track tagged "en"
                // matches a preference of "eng"; the comparison ignores case.
                if (code != null && iso3(code).equalsIgnoreCase(language)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String iso3(String language) {
        try {
            // Locale yields the three-letter code for a two-letter one; where no three-letter code
            // exists it throws MissingResourceException, and the code is then compared as given.
            return new Locale(language).getISO3Language();
        } catch (java.util.MissingResourceException e) {
            return language;
        }
    }
}
