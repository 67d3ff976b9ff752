package com.vallenex.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.remotescheduler.RecAsset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The texts and progress values shown for content items in stripes and details, for the session
 * it belongs to. Progress values are in seconds.
 */
public class DetailedInfoProvider {

    private static final String SEPARATOR = " | ";

    /** What this device plays now; its position is the progress of that item. */
    private Playable currentlyPlaying;
    /** Where the user's playback goes: this screen (or null) or a set-top box. */
    private ItvScreenDevice companionDevice;

    /**
     * The most a progress bar of the item goes to: its length in seconds, 0 when it has none.
     */
    public int getMaxProgressValue(CommonInfo item) {
        if (item instanceof TvProgram) {
            return ((TvProgram) item).getDuration();
        }
        if (item instanceof VideoDetails) {
            return ((VideoDetails) item).getDuration();
        }
        return 0;
    }

    /**
     * How far the item has got at {@code now}: where this device plays it, its bookmark for
     * recordings and on-demand items, the time elapsed for a program on air; else 0.
     */
    public int getCurrentProgressValueM10(CommonInfo item, long now) {
        Playable playing = currentlyPlaying;
        if (playing != null && item.getUri() != null && item.getUri().equals(playing.getUri())) {
            return playing.getPosition();
        }
        if (item instanceof Playable && (item instanceof TvRecording || !(item instanceof TvProgram))) {
            return ((Playable) item).getPosition();
        }
        if (item instanceof TvProgram && ((TvProgram) item).isCurrentlyRunning()) {
            return (int) ((now - ((TvProgram) item).getStartDateTime()) / 1000);
        }
        return 0;
    }

    /**
     * The seconds recorded so far of a recording in progress, 0 for anything else.
     */
    public int getOngoingRecordingProgress(VideoDetails details) {
        long now = System.currentTimeMillis();
        if (details instanceof RecAsset && PlaybackUtils.isRecordingInProgress(details, now)) {
            return PlaybackUtils.getActiveRecordingProgressValue((RecAsset) details, now);
        }
        return 0;
    }

    /**
     * The item's title, with the year for on-demand items; the restricted text for restricted
     * items.
     */
    public String getMainTitle(CommonInfo item) {
        String year = item instanceof VideoDetails && !(item instanceof TvProgram) ? ((VideoDetails) item).getYear() : null;
        return getMainTitle(year, item.getTitle(), item.isRestricted());
    }

    /**
     * "Title (year)", the title alone without a year, or the restricted text.
     */
    public String getMainTitle(String year, String title, boolean restricted) {
        if (restricted) {
            return getString(R.string.restricted_content);
        }
        String shown = TextUtils.isEmpty(title) ? getString(R.string.no_title) : title;
        return TextUtils.isEmpty(year) ? shown : shown + " (" + year + ")";
    }

    /**
     * The item's own title: an episode's title when it has one, else the item's title.
     */
    public String getTitle(CommonInfo item) {
        if (item.isRestricted()) {
            return getString(R.string.restricted_content);
        }
        if (item instanceof Episodic && !TextUtils.isEmpty(((Episodic) item).getEpisodeTitle())) {
            return ((Episodic) item).getEpisodeTitle();
        }
        return PlaybackUtils.getTitle(item);
    }

    /**
     * The line under the title: season and episode (in horizontal stripes with the episode
     * title), the start time of a program, or the year.
     */
    public String getSubtitle(CommonInfo item, boolean isHorizontal) {
        if (item.isRestricted()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        if (item instanceof Episodic) {
            Episodic episodic = (Episodic) item;
            addPart(parts, UIUtils.getSeasonEpisodeString(app(), episodic.getSeasonNumber(), episodic.getEpisodeNumber()));
            if (isHorizontal) {
                addPart(parts, episodic.getEpisodeTitle());
            }
        }
        if (item instanceof TvProgram) {
            addPart(parts, getProgramStartTime(((TvProgram) item).getStartDateTime()));
        } else if (parts.isEmpty() && item instanceof VideoDetails) {
            addPart(parts, ((VideoDetails) item).getYear());
        }
        return TextUtils.join(SEPARATOR, parts);
    }

    /**
     * Year, length and genre, e.g. "2023 | 1 h 30 min | Drama".
     */
    public String getMetadataText(CommonInfo item) {
        if (!(item instanceof VideoDetails) || item.isRestricted()) {
            return "";
        }
        VideoDetails details = (VideoDetails) item;
        List<String> parts = new ArrayList<>();
        addPart(parts, details.getYear());
        addPart(parts, formatDuration(details.getDuration()));
        addPart(parts, getGenre(details));
        return TextUtils.join(SEPARATOR, parts);
    }

    /**
     * Genre and year of a superhero poster.
     */
    public String getSuperheroSubtitle(CommonInfo item) {
        if (!(item instanceof VideoDetails) || item.isRestricted()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        addPart(parts, getGenre((VideoDetails) item));
        addPart(parts, ((VideoDetails) item).getYear());
        return TextUtils.join(SEPARATOR, parts);
    }

    /**
     * Season and episode of a widescreen superhero poster, or its genre.
     */
    public String getSuperheroWidescreenSubtitle(CommonInfo item) {
        if (item.isRestricted()) {
            return "";
        }
        if (item instanceof Episodic) {
            Episodic episodic = (Episodic) item;
            String episode = UIUtils.getSeasonEpisodeString(app(), episodic.getSeasonNumber(), episodic.getEpisodeNumber());
            if (!episode.isEmpty()) {
                return episode;
            }
        }
        return item instanceof VideoDetails ? getGenre((VideoDetails) item) : "";
    }

    public boolean isHd(CommonInfo item) {
        return item instanceof VideoDetails && ((VideoDetails) item).getVideoDetailsUnit() != null
                && ((VideoDetails) item).isHd();
    }

    /**
     * The time of day in the device's 12- or 24-hour format.
     */
    public String getProgramStartTime(long startDateTime) {
        return DateFormat.getTimeFormat(app()).format(new Date(startDateTime));
    }

    /**
     * "S2 E4 - Episode title", the parts that exist; empty for restricted items.
     */
    public String getSeasonEpisodeFullTitle(Context context, VideoDetails details, boolean restricted) {
        if (restricted || !(details instanceof Episodic)) {
            return "";
        }
        Episodic episodic = (Episodic) details;
        List<String> parts = new ArrayList<>();
        addPart(parts, UIUtils.getSeasonEpisodeString(context, episodic.getSeasonNumber(), episodic.getEpisodeNumber()));
        addPart(parts, episodic.getEpisodeTitle());
        return TextUtils.join(" - ", parts);
    }

    /**
     * The genres of the details, empty when they have none.
     */
    public String getGenre(VideoDetails details) {
        String genre = details.getGenreUnit() != null ? details.getGenre() : null;
        return genre != null ? genre : "";
    }

    public Formatter getNewFormatter(Context context) {
        return new Formatter(context);
    }

    /**
     * Asks whether to buy; {@code listener} gets the button pressed.
     */
    public void createBuyPromptDialog(DialogInterface.OnClickListener listener, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.purchase_prompt_title)
                .setMessage(R.string.purchase_prompt_message)
                .setPositiveButton(R.string.purchase_prompt_buy, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    public void setCompanionDevice(ItvScreenDevice device) {
        companionDevice = device;
    }

    /**
     * Whether {@code playable} can be played where playback goes now: a set-top box takes every
     * item it can be pushed; this screen and a Cast receiver ({@code casting}) need an item that is
     * technically playable here.
     */
    public boolean isCompanionDeviceCapableOfPlaying(Playable playable, boolean casting) {
        if (!casting && companionDevice != null && !companionDevice.isLocal()) {
            return companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.PUSH);
        }
        return playable.isTechnicallyPlayable();
    }

    /**
     * What this device plays now, or null.
     */
    public void setCurrentlyPlaying(Playable playable) {
        currentlyPlaying = playable;
    }

    private static void addPart(List<String> parts, String part) {
        if (!TextUtils.isEmpty(part)) {
            parts.add(part);
        }
    }

    private static String formatDuration(int seconds) {
        if (seconds <= 0) {
            return null;
        }
        int minutes = (seconds + 59) / 60;
        return minutes >= 60
                ? app().getString(R.string.duration_hours_minutes, minutes / 60, minutes % 60)
                : app().getString(R.string.duration_minutes, minutes);
    }

    private static String getString(int resId) {
        return app().getString(resId);
    }

    private static ItvFusionApp app() {
        return ItvFusionApp.getInstance();
    }

    /**
     * Formats dates in the locale of its context.
     */
    public static class Formatter {
        private final Context context;

        Formatter(Context context) {
            this.context = context;
        }

        public String formatStartDateTime(long startDateTime, String pattern) {
            return new SimpleDateFormat(pattern, locale()).format(new Date(startDateTime));
        }

        /**
         * Day of the week, date and time, e.g. "Tue 12 Apr 19:00", in the order of the locale.
         */
        public String getDayOfWeekDateTimePattern() {
            String time = DateFormat.is24HourFormat(context) ? "Hmm" : "hmma";
            return DateFormat.getBestDateTimePattern(locale(), "EEEdMMM" + time);
        }

        private Locale locale() {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
    }
}
