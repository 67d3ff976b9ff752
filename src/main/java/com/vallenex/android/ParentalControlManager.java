package com.vallenex.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parental rules of the signed-in profile: content rated above the profile's level is
 * restricted. Adult content counts as rated ADULT_LEVEL at least.
 */
public class ParentalControlManager {

    public static final int ADULT_LEVEL = 18;

    private final int mMaxLevel;

    /**
     * maxLevel is the highest rating level the profile may watch.
     */
    public ParentalControlManager(final int maxLevel) {
        mMaxLevel = maxLevel;
    }

    public boolean isRestricted(final AssetParentalData data, final int adult) {
        int level = adult == 1 ? Math.max(ADULT_LEVEL, data.level) : data.level;
        return level > mMaxLevel;
    }

    /**
     * A content object's rating: the text shown to the user and the level in it.
     */
    public static class AssetParentalData {
        private static final Pattern NUMBER = Pattern.compile("\\d+");

        public final String rating;
        public final int level;

        private AssetParentalData(final String rating, final int level) {
            this.rating = rating;
            this.level = level;
        }

        /**
         * The level is the first number in the rating: "12" and "TV-14" give 12 and 14; a
         * rating without a number has level 0.
         */
        public static AssetParentalData parse(final String rating) {
            int level = 0;
            if (rating != null) {
                Matcher number = NUMBER.matcher(rating);
                if (number.find()) {
                    try {
                        level = Integer.parseInt(number.group());
                    } catch (NumberFormatException e) {
                        level = Integer.MAX_VALUE;
                    }
                }
            }
            return new AssetParentalData(rating, level);
        }
    }
}
