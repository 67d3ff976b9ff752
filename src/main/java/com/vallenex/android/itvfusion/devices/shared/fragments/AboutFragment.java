/*
 * Shows the versions and the device, customer and account ids from the root AboutViewData, each as
 * a label and value row. The rows are added to the layout's container in getContentView and
 * nothing else refreshes them, so the root object must be set before the content view is
 * requested. Null data leaves the container empty.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.model.AboutViewData;

/**
 * The About screen: one row per version or id known, a label and its value.
 */
public class AboutFragment extends SharedFragment<AboutViewData> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        // Rows are appended to whatever the container already holds.
        LinearLayout rows = rootView.findViewById(R.id.about_rows);
        AboutViewData data = getRootObject();
        if (data != null) {
            LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
            // The order of these calls is the order of the rows on screen.
            addRow(inflater, rows, R.string.about_app_version, data.appVersion);
            addRow(inflater, rows, R.string.about_app_build, data.appBuild);
            addRow(inflater, rows, R.string.about_library_version, data.libraryVersion);
            addRow(inflater, rows, R.string.about_player_version, data.playerVersion);
            addRow(inflater, rows, R.string.about_analytics_version, data.mediaMelonVersion);
            addRow(inflater, rows, R.string.about_drm_version, data.drmVersion);
            addRow(inflater, rows, R.string.about_device_id, data.deviceId);
            addRow(inflater, rows, R.string.about_customer_id, data.customerId);
            addRow(inflater, rows, R.string.about_account_id, data.accountId);
        }
        return rows;
    }

    private static void addRow(LayoutInflater inflater, LinearLayout rows, int label, String value) {
        // A null value drops the whole row, label included; an empty string still shows a row.
        if (value == null) {
            return;
        }
        // Inflated with the container as parent but not attached, so the row gets LinearLayout
        // layout params before addView.
        View row = inflater.inflate(R.layout.about_row, rows, false);
        ((TextView) row.findViewById(R.id.about_row_label)).setText(label);
        ((TextView) row.findViewById(R.id.about_row_value)).setText(value);
        rows.addView(row);
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.ABOUT;
    }
}
