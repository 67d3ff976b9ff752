package com.vallenex.android.constants;

/**
 * What an image of a content object is for; the "usage" key of each image in the JSON.
 */
public enum ImageUsage {
    DETAILS,
    BROWSE,
    S_DESC,
    CH_LOGO,
    USE_TAGS
}
