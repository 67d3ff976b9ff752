/*
 * Shows the remote control of one companion set-top box on a phone. It inflates the remote_control
 * layout, sets its title, and on every resume hands the layout's root view the ItvScreenDevice the
 * fragment was created with. It reports itself as the remote-control fragment type and returns
 * null for both the content view and the title view.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlView;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * The phone's screen with the remote control of the companion set-top box it was made for.
 */
public class RemoteControlFragment extends SharedFragment<ItvScreenDevice> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.remote_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only after the base class has handled the new view.
        setTitle(getString(R.string.remote_control_title));
    }

    /**
     * The cast assumes that the root of remote_control is a RemoteControlView. getParentObject
     * supplies the device this fragment was made for.
     */
    @Override
    public void onResume() {
        super.onResume();
        // the box's state may have changed meanwhile
        ((RemoteControlView) getView()).setDevice(getParentObject());
    }

    @Override
    public ItvFragmentType getType() {
        // Tells the shared code that this screen is the remote control.
        return ItvFragmentType.REMOTE_CONTROL;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }
}
