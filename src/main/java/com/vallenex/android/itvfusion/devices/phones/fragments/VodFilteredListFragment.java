/*
 * Supplies the phone pieces of the shared filtered VOD list. The shared fragment inflates the
 * layout given by getLayoutId and calls showFilters with the filter items and a click listener;
 * AppUtils builds the filter row.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.view.View;
import android.widget.HorizontalScrollView;

import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.fragments.VodFilteredListSharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

import java.util.List;

/**
 * The grid of a stripe's items on phones: the filters are one row that scrolls sideways.
 */
public class VodFilteredListFragment extends VodFilteredListSharedFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.vod_filtered_list_phone;
    }

    @Override
    protected void showFilters(View filterView, List<VodFilterItem> items, OnFilterClickListener listener) {
        // The cast requires the phone layout's filter view to be a HorizontalScrollView; any other
        // view there throws ClassCastException.
        AppUtils.generateFilterView((HorizontalScrollView) filterView, listener, items, Long.MIN_VALUE);
    }
}
