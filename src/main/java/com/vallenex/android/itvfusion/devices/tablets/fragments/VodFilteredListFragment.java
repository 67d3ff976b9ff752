/*
 * Gives the tablet its own layout and puts the filters into a FlowLayout, so they wrap over as
 * many rows as they need.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.view.View;

import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.fragments.VodFilteredListSharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;

import java.util.List;

/**
 * The grid of a stripe's items on tablets: the filters wrap over as many rows as they need.
 */
public class VodFilteredListFragment extends VodFilteredListSharedFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.vod_filtered_list_tablet;
    }

    @Override
    protected void showFilters(View filterView, List<VodFilterItem> items, OnFilterClickListener listener) {
        // The cast throws ClassCastException unless the filter view of this layout is a
        // FlowLayout.
        AppUtils.generateFilterView((FlowLayout) filterView, listener, items, Long.MIN_VALUE);
    }
}
