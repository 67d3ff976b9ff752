package com.vallenex.android.analytics;

/**
 * What the analytics report of a selected item says about where it was selected: the stripe's
 * title and the item's position in it.
 */
public class ContentSelectedObject {

    public final String stripeTitle;
    public final int position;

    public ContentSelectedObject(String stripeTitle, int position) {
        this.stripeTitle = stripeTitle;
        this.position = position;
    }
}
