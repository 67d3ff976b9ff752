package com.vallenex.itvfusion.tv.yourtv.ondemand;

import com.vallenex.android.backoffice.vod.VodFilterItem;

/**
 * Told of a click on a filter chip.
 */
public interface OnFilterClickListener {

    void onFilterClicked(VodFilterItem filterItem);
}
