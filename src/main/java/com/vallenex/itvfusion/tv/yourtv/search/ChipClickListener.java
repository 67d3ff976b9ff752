package com.vallenex.itvfusion.tv.yourtv.search;

/**
 * Told of a click on a chip: its text and the search filter the chips were made for.
 */
public interface ChipClickListener {

    void onChipClick(String text, String searchFilters);
}
