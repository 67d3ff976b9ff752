package com.vallenex.android.cachers;

/**
 * The image tags that pick an image among those of an item: mandatory tags must all be on the
 * image, optional ones are preferred.
 */
public final class ImageTagsHelper {

    private static final String[] EPISODE_LIST_MANDATORY = {"episode"};
    private static final String[] EPISODE_LIST_OPTIONAL = {"16x9"};
    private static final String[] POSTER_VOD_MANDATORY = {"poster"};
    private static final String[] POSTER_VOD_OPTIONAL = {"2x3"};

    private ImageTagsHelper() {
    }

    /**
     * An episode's still in an episode list.
     */
    public static String[] getMandatoryTagsEpisodeList() {
        return EPISODE_LIST_MANDATORY.clone();
    }

    public static String[] getOptionalTagsEpisodeList() {
        return EPISODE_LIST_OPTIONAL.clone();
    }

    /**
     * An on-demand asset's poster.
     */
    public static String[] getMandatoryTagsPosterVOD() {
        return POSTER_VOD_MANDATORY.clone();
    }

    public static String[] getOptionalTagsPosterVOD() {
        return POSTER_VOD_OPTIONAL.clone();
    }
}
