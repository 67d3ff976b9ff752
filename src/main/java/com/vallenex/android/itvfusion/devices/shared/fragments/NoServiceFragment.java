/*
 * Shows a static no-service screen: onCreateView only inflates the login_no_features_enabled
 * layout, getType reports NO_SERVICE, and the content and title hooks hand null back to the
 * SharedFragment base. The nested Data type parameter carries no fields.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;

public class NoServiceFragment extends SharedFragment<NoServiceFragment.Data> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_no_features_enabled, container, false);
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.NO_SERVICE;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    public static class Data {}

}
