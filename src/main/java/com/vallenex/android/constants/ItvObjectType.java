package com.vallenex.android.constants;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;

import java.util.Locale;

/**
 * Kind of a content object, read from the "contentType" key of its JSON. HlsPlayer.setBookmark
 * switches on the ordinals of the bookmarked playables, ASSET (5), TV_SCHEDULE (6) and
 * SINGLE_RECORDING (12), so new constants go at the end.
 */
public enum ItvObjectType {
    GENERIC,
    CATEGORY,
    TV_CHANNEL,
    LIVE_CHANNEL,
    LIVE_TV,
    ASSET,
    TV_SCHEDULE,
    SHOW,
    VOD,
    VOD_SERIES,
    TRAILER,
    RECORDING,
    SINGLE_RECORDING,
    SEASON_RECORDING,
    SERIES_SCHEDULE,
    SINGLE_SCHEDULE,
    DVR,
    APP_LIBRARY_ITEM,
    STRIPE_ITEM,
    STRIPE_ITEM_PARENT,
    PURCHASE_PAGE_ITEM,
    PAGE_AD;

    /**
     * The constant named by value in any case, or null for null or an unknown name.
     */
    public static ItvObjectType valueOfOpt(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Whether an object of this kind groups others (a series, a show, a season of recordings),
     * so that its poster is drawn as a stack of posters.
     */
    public boolean isStackOfPosters() {
        return this == VOD_SERIES || this == SHOW || this == SEASON_RECORDING || this == SERIES_SCHEDULE;
    }

    /**
     * The session's manager that fetches objects of this kind in full: the guide for programmes and
     * channels, the recordings for recordings, the catalogue for everything else. Null before login.
     */
    public AbsDataManager getDefaultDataManager() {
        ItvSession session = ItvSession.getInstance();
        switch (this) {
            case TV_CHANNEL:
            case LIVE_CHANNEL:
            case LIVE_TV:
            case TV_SCHEDULE:
            case SHOW:
                return session.getEpg();
            case RECORDING:
            case SINGLE_RECORDING:
            case SEASON_RECORDING:
                return session.getRecordings_v3();
            default:
                return session.getVodCategoriesManager();
        }
    }
}
