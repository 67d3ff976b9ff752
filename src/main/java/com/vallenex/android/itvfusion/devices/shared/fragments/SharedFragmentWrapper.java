/*
 * Shows a plain fragment as a screen of the main activity. newInstance keeps the fragment as
 * parent and root object, with the type and root flag the screen reports. onCreateView makes a
 * bare FrameLayout with a fixed id, and onViewCreated puts the fragment into it as a child.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;

/**
 * Shows a plain fragment as a screen of the main activity: the fragment is its child, filling it.
 */
public class SharedFragmentWrapper extends SharedFragment<Fragment> {

    private ItvFragmentType type;
    private boolean isRoot;

    public static SharedFragmentWrapper newInstance(Fragment fragment, ItvFragmentType type, boolean isRoot) {
        SharedFragmentWrapper wrapper = SharedFragment.newInstance(SharedFragmentWrapper.class, fragment);
        wrapper.type = type;
        wrapper.isRoot = isRoot;
        return wrapper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout holder = new FrameLayout(inflater.getContext());
        holder.setId(R.id.shared_fragment_wrapper_holder);
        return holder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Fragment wrapped = getRootObject();
        // The child is added only when the holder has none, so making the view anew does not add
        // or replace it a second time.
        if (wrapped != null && getChildFragmentManager().findFragmentById(R.id.shared_fragment_wrapper_holder) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.shared_fragment_wrapper_holder, wrapped).commit();
        }
    }

    @Override
    public ItvFragmentType getType() {
        return type;
    }

    @Override
    public boolean isRootFragment() {
        return isRoot;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        return rootView;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        // With no title view, the base class's title and disableTitleAndLogo leave the wrapped
        // fragment's own views alone.
        return null;
    }
}
