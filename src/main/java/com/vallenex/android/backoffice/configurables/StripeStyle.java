package com.vallenex.android.backoffice.configurables;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a stripe looks. stripeType holds the stripe's kind and flags (TYPE_* and the flags below),
 * itemStyle the shape of its posters (ITEM_*), posterScaling their size (SCALING_*); the three use
 * separate bits, so together they make the item mask.
 */
public class StripeStyle {

    public static final int ITEM_HORIZONTAL = 1;
    public static final int ITEM_VERTICAL = 2;
    public static final int ITEM_SQUARE = 4;

    public static final int SCALING_SMALL = 32;
    public static final int SCALING_MEDIUM = 64;
    public static final int SCALING_LARGE = 128;
    public static final int SCALING_WIDESCREEN = 256;

    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_SUPERHERO = 512;
    public static final int TYPE_PAGE_AD = 2048;

    public static final int CONTENT_TITLE_HIDDEN = 0x2000;
    public static final int EXPANDED_METADATA = 0x4000;
    public static final int METADATA_HIDDEN = 0x8000;
    public static final int PROGRESS_BAR = 0x10000;

    /**
     * What a click on the stripe's target does.
     */
    public enum OnClick {
        PLAY,
        DETAILED_PAGE
    }

    public int stripeType;
    public final int itemStyle;
    public final int posterScaling;
    /** Superhero stripes that wrap scroll round without end. */
    public final boolean wrap;
    public final OnClick onClick;
    public final String[] imageTagsMandatory;
    public final String[] imageTagsOptional;

    public StripeStyle(int stripeType, int itemStyle, int posterScaling) {
        this.stripeType = stripeType;
        this.itemStyle = itemStyle;
        this.posterScaling = posterScaling;
        this.wrap = false;
        this.onClick = OnClick.DETAILED_PAGE;
        this.imageTagsMandatory = new String[0];
        this.imageTagsOptional = new String[0];
    }

    /**
     * The style of a stripe's JSON "style": "stripeType", "itemStyle" (vertical posters when
     * missing), "posterScaling" (medium), "wrap", "onClick" (DETAILED_PAGE), "imageTagsMandatory"
     * and "imageTagsOptional". A null json gives the regular style.
     */
    public StripeStyle(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        stripeType = json.optInt("stripeType", TYPE_REGULAR);
        itemStyle = json.optInt("itemStyle", ITEM_VERTICAL);
        posterScaling = json.optInt("posterScaling", SCALING_MEDIUM);
        wrap = json.optBoolean("wrap");
        onClick = "PLAY".equals(json.optString("onClick")) ? OnClick.PLAY : OnClick.DETAILED_PAGE;
        imageTagsMandatory = strings(json.optJSONArray("imageTagsMandatory"));
        imageTagsOptional = strings(json.optJSONArray("imageTagsOptional"));
    }

    private static String[] strings(JSONArray array) {
        String[] strings = new String[array != null ? array.length() : 0];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    public static boolean isSuperhero(int stripeType) {
        return (stripeType & TYPE_SUPERHERO) != 0;
    }

    public static boolean isPageAd(int stripeType) {
        return (stripeType & TYPE_PAGE_AD) != 0;
    }

    public static boolean isWidescreen(int posterScaling) {
        return (posterScaling & SCALING_WIDESCREEN) != 0;
    }

    public static boolean shouldShowExpandedMetadata(int stripeType) {
        return (stripeType & EXPANDED_METADATA) != 0;
    }

    public boolean isSuperhero() {
        return isSuperhero(stripeType);
    }

    public boolean isWidescreen() {
        return isWidescreen(posterScaling);
    }

    public boolean isHorizontal() {
        return itemStyle == ITEM_HORIZONTAL;
    }

    public boolean isProgressBarVisible() {
        return (stripeType & PROGRESS_BAR) != 0;
    }

    public boolean isMetadataVisible() {
        return (stripeType & METADATA_HIDDEN) == 0;
    }

    public void setMetadataVisible() {
        stripeType &= ~METADATA_HIDDEN;
    }

    public boolean shouldShowExpandedMetadata() {
        return shouldShowExpandedMetadata(stripeType);
    }

    public boolean isContentTitleVisible() {
        return (stripeType & CONTENT_TITLE_HIDDEN) == 0;
    }

    /**
     * The view type of the stripe's regular items: its kind, poster shape and size. The metadata
     * flag is left out, as setMetadataVisible changes it while the stripe is shown.
     */
    public int getItemMask() {
        return (stripeType & ~METADATA_HIDDEN) | itemStyle | posterScaling;
    }
}
