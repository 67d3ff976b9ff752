package com.vallenex.android.playback;

import android.content.Context;

import androidx.annotation.StringRes;

import java.util.Locale;

/**
 * An audio or subtitle track of the stream playing: its language code, an optional name resource
 * (-1 for none), its place in the track lists (priority, lower first) and its index in the
 * player's own list.
 */
public class Track {

    private final String langCode;
    private final String languageName;
    @StringRes
    private int nameResId;
    private byte priority;
    private final int arrIndex;

    /**
     * A code starting with "cc" (closed captions) is shown as it is; any other by its language's
     * name in the device language.
     */
    public Track(Context context, String langCode, @StringRes int nameResId, byte priority, int arrIndex) {
        this.langCode = langCode;
        if (langCode == null || langCode.toLowerCase(Locale.US).startsWith("cc")) {
            languageName = langCode;
        } else {
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            languageName = new Locale(langCode).getDisplayName(locale);
        }
        this.nameResId = nameResId;
        this.priority = priority;
        this.arrIndex = arrIndex;
    }

    public String getLangCode() {
        return langCode;
    }

    @StringRes
    public int getName() {
        return nameResId;
    }

    public void setName(@StringRes int nameResId) {
        this.nameResId = nameResId;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public String getLanguageName() {
        return languageName;
    }

    public int getArrIndex() {
        return arrIndex;
    }
}
