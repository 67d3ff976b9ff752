package com.vallenex.android.constants;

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
    PURCHASE_PAGE_ITEM;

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
}
