package com.vallenex.android.interfaces;

import java.util.Locale;

/**
 * An episode offered by several sources (broadcast, catch-up, recording, on demand), one of them
 * the main source.
 */
public interface MultipleAvailableSources {

    MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit();

    void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit unit);

    default Source[] getAvailableSources() {
        return getMultipleAvailableSourcesUnit().getAvailableSources();
    }

    default MainSource getMainSource() {
        return getMultipleAvailableSourcesUnit().getMainSource();
    }

    /**
     * A kind of source, as named in the JSON's sources.
     */
    enum Source {
        EPG,
        CATCHUP,
        NDVR,
        VOD;

        /**
         * The source named by value in any case, or null for null or an unknown name.
         */
        public static Source valueOfOpt(final String value) {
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

    /**
     * Where and when the episode is shown first.
     */
    interface MainSource {

        String getContentId();

        int getChannelId();

        /**
         * Start in milliseconds since the epoch, 0 when unknown.
         */
        long getStartDateTime();

        /**
         * Length in seconds.
         */
        int getDuration();
    }
}
