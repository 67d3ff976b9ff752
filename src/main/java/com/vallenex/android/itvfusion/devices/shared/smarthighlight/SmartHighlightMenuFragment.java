package com.vallenex.android.itvfusion.devices.shared.smarthighlight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;

import java.util.concurrent.TimeUnit;

/**
 * The menu of a live smart highlight: its title and description and "play". Played, the
 * highlight resumes where it was stopped when the user comes back to it.
 */
public class SmartHighlightMenuFragment extends SharedFragment<CommonInfo> {

    /** Where the highlight was when its playback stopped, in ms. */
    private int currentPlaybackPositionMs;

    public static SmartHighlightMenuFragment newInstance(CommonInfo highlight) {
        SmartHighlightMenuFragment fragment = SharedFragment.newInstance(SmartHighlightMenuFragment.class, highlight);
        fragment.setActionBarTitle(highlight.getTitle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_highlight_menu, container, false);
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        CommonInfo highlight = getRootObject();
        ((TextView) rootView.findViewById(R.id.smart_highlight_description)).setText(highlight.getDescription());
        View play = rootView.findViewById(R.id.smart_highlight_play);
        play.setOnClickListener(v -> {
            currentPlaybackPositionMs = 0;
            resumePlayback();
        });
        return play;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return rootView.findViewById(R.id.smart_highlight_title);
    }

    /** Plays the highlight from where it was stopped (from its start the first time). */
    public void resumePlayback() {
        if (getMainScreen() != null) {
            getMainScreen().startPlaybackOf(getRootObject(), false,
                    (int) TimeUnit.MILLISECONDS.toSeconds(currentPlaybackPositionMs));
        }
    }

    public void setCurrentPlaybackPosition(int positionMs) {
        currentPlaybackPositionMs = positionMs;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SMART_HIGHLIGHTS;
    }
}
