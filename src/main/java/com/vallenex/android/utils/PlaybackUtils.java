package com.vallenex.android.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.remotescheduler.RecAsset;

import java.util.Date;

/**
 * Helpers about what is played: recordings in progress, and the texts of a program card.
 */
public final class PlaybackUtils {

    private PlaybackUtils() {
    }

    /**
     * True for a recording that is being recorded at {@code now} (milliseconds).
     */
    public static boolean isRecordingInProgress(CommonInfo item, long now) {
        if (!(item instanceof TvRecording)) {
            return false;
        }
        TvRecording recording = (TvRecording) item;
        return recording.getStartDateTime() <= now && now < recording.getEndDateTime();
    }

    /**
     * The seconds recorded by {@code now}, within [0, the recording's duration].
     */
    public static int getActiveRecordingProgressValue(RecAsset recording, long now) {
        long recorded = (now - recording.getStartDateTime()) / 1000;
        return (int) Math.max(0, Math.min(recorded, recording.getDuration()));
    }

    /**
     * The item's title, or the "no title" text when it has none.
     */
    public static String getTitle(CommonInfo item) {
        String title = item.getTitle();
        return TextUtils.isEmpty(title) ? ItvFusionApp.getInstance().getString(R.string.no_title) : title;
    }

    /**
     * The second line of a program card without poster: the program's start and end time, and in
     * horizontal stripes also its season and episode.
     */
    public static String getRegularStripeSubtitle(CommonInfo item, boolean isHorizontal) {
        ItvFusionApp app = ItvFusionApp.getInstance();
        StringBuilder subtitle = new StringBuilder();
        if (item instanceof TvProgram) {
            TvProgram program = (TvProgram) item;
            java.text.DateFormat time = DateFormat.getTimeFormat(app);
            subtitle.append(time.format(new Date(program.getStartDateTime())))
                    .append(" - ")
                    .append(time.format(new Date(program.getEndDateTime())));
        }
        if (isHorizontal && item instanceof Episodic) {
            Episodic episodic = (Episodic) item;
            String episode = UIUtils.getSeasonEpisodeString(app, episodic.getSeasonNumber(), episodic.getEpisodeNumber());
            if (!episode.isEmpty()) {
                subtitle.append(subtitle.length() > 0 ? " | " : "").append(episode);
            }
        }
        return subtitle.toString();
    }

    /**
     * How an external device (a Cast receiver, a set-top box) names the playable, with its
     * external source type: its URI, which the app looks the item up by again.
     */
    public static String generateExternalDeviceUrl(Playable playable) {
        return playable.getUri();
    }
}
