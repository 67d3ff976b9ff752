package com.vallenex.itvfusion.tv.yourtv.login;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * A spinner over the screen while it waits, on the screen's background or over its content.
 */
public class LoadingFragment extends Fragment {

    /**
     * The longest a screen shows this while it waits, in milliseconds.
     */
    public static final long LOADING_TIMEOUT = 20000L;

    private static final String ARG_OPAQUE = "opaque";

    /**
     * @param opaque true to hide the screen below, false to dim it
     */
    public static LoadingFragment newInstance(boolean opaque) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_OPAQUE, opaque);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundResource(requireArguments().getBoolean(ARG_OPAQUE) ? R.color.tv_background : R.color.tv_overlay_background);
        // swallows clicks and focus so nothing below is used while waiting
        view.setClickable(true);
        view.setFocusable(true);
        view.addView(new ProgressBar(inflater.getContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }
}
