package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.backoffice.vod.VodFilterItem;

/**
 * Told when a filter chip of an on-demand list is tapped.
 */
public interface OnFilterClickListener {

    void onFilterClicked(VodFilterItem item);
}
