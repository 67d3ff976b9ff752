/*
 * Builds a full-screen overlay from a layout that holds one list of audio tracks and one list of
 * subtitle tracks. Each add call replaces one of the lists with a radio group of tracks. When a
 * button is checked, a Track is rebuilt from tags stored on that button and passed, with its group
 * id, to the selection listener. The displayed flag follows show and clear. showAtLocation
 * attaches the overlay to the anchor's root view on first use and positions it, while dismiss
 * hides it and notifies the dismiss listener. The exit button goes through close, which hides the
 * overlay and calls the listener's onClose.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.vallenex.android.TrackUtils;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.playback.Track;

import java.util.Map;

public class MediaStreamSelector implements CompoundButton.OnCheckedChangeListener {
    private ConstraintLayout parentLayout;
    private Context mContext;
    private LinearLayout mContentAudioList;
    private LinearLayout mContentSubtitleList;
    private OnItemSelectionChangedListener mListener;
    private boolean displayed = false;
    private int initialTopPadding;
    private int initialBottomPadding;
    private int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int mHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private PopupWindow.OnDismissListener mDismissListener;

    public MediaStreamSelector(final Context context, boolean hideControls) {
        mContext = context;

        // Inflated with no parent, so the overlay stays detached until showAtLocation adds it or a
        // caller adds the view from getView.
        parentLayout = (ConstraintLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fullscreen_media_layout, null);
        mContentAudioList = parentLayout.findViewById(R.id.audio_view_list);
        mContentSubtitleList = parentLayout.findViewById(R.id.subtitle_view_list);
        ImageView mExitButton = parentLayout.findViewById(R.id.exit_button);
        View mBottomElement = parentLayout.findViewById(R.id.bottom_element);
        mExitButton.setOnClickListener(v -> {
            MediaStreamSelector.this.close();
        });
        if (hideControls) {
            mExitButton.setVisibility(View.GONE);
            mBottomElement.setVisibility(View.GONE);
        }
        // Starts hidden, with displayed set to false.
        this.clear();

        // Captured once so that updateCutoutSpacing can add insets to the layout's own padding
        // instead of stacking them on earlier insets.
        initialTopPadding = parentLayout.getPaddingTop();
        initialBottomPadding = parentLayout.getPaddingBottom();
    }

    public void clearAll() {
        mContentAudioList.removeAllViews();
        mContentSubtitleList.removeAllViews();
    }

    public void add(final int mediaType, final boolean withoutSubtitles, int name, int groupId, int track, final Track... tracks) {
        if (tracks == null) {
            return;
        }
        // When subtitles are allowed, the subtitle list always preselects its first entry,
        // whatever index was passed in.
        if (name == R.string.generic_lbl_subtitles_cc_short && !withoutSubtitles) {
            track = 0;
        } else if (name == R.string.audio) {
            final Map<String, Track> languageStreamsMap = App.languageStreamsMap;
            if (languageStreamsMap.size() > 0 && tracks.length > 0) {
                // When the app-wide language map has entries, the audio tracks are renamed and
                // sorted, and the returned index becomes the entry to preselect.
                track = TrackUtils.renameAndSortAudioTracks(track, languageStreamsMap, tracks);
            }
        }
        RadioGroup radioGroup = new RadioGroup(mContext);
        radioGroup.setId(R.id.radio_group);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        // Stays -1 if track falls outside the array; check(-1) then leaves nothing selected.
        int activeButtonId = -1;
        for (int i = 0; i < tracks.length; i++) {
            final RadioButton mRadioButton = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.fullscreen_media_radio_button, radioGroup, false);
            // -1 means the track has no name resource
            if (tracks[i].getName() != -1) {
                mRadioButton.setText(tracks[i].getName());
            } else {
                mRadioButton.setText(tracks[i].getLanguageName());
            }
            // These tags carry the group id, language code and name resource, so onCheckedChanged
            // can rebuild a Track without keeping the array.
            mRadioButton.setTag(R.id.group_id, groupId);
            mRadioButton.setTag(R.id.language_code, tracks[i].getLangCode());
            mRadioButton.setTag(R.id.name, tracks[i].getName());
            // The button id is the track's position in the array, and onCheckedChanged passes it
            // on as the track index.
            mRadioButton.setId(i);
            if (i == track) {
                activeButtonId = i;
            }
            mRadioButton.setOnCheckedChangeListener(this);

            radioGroup.addView(mRadioButton);
        }
        // media type 2 is audio
        if (mediaType == 2) {
            // Audio groups go to the audio list and every other media type to the subtitle list;
            // the old group is removed first, so each call replaces that list.
            mContentAudioList.removeAllViews();
            mContentAudioList.addView(radioGroup);
        } else {
            mContentSubtitleList.removeAllViews();
            mContentSubtitleList.addView(radioGroup);
        }
        // Buttons already carry this listener, so checking the preselected one fires
        // onCheckedChanged and reports the initial choice to a listener that is set.
        radioGroup.check(activeButtonId);
    }

    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener listener) {
        mListener = listener;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    private void close() {
        this.clear();
        mListener.onClose();
    }

    public void clear() {
        displayed = false;
        parentLayout.setVisibility(View.GONE);
    }

    public void show() {
        displayed = true;
        parentLayout.setVisibility(View.VISIBLE);
    }

    public View getView() {
        return parentLayout;
    }

    /**
     * Size of the overlay shown by showAtLocation; it fills the window unless set.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Told when dismiss() hides the overlay.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Shows the overlay in anchor's window at x, y (kept inside the window), placed there on the
     * first call.
     */
    public void showAtLocation(View anchor, int gravity, int x, int y) {
        ViewGroup root = (ViewGroup) anchor.getRootView();
        // The overlay is added only once; later calls just move it and bring it to the front.
        if (parentLayout.getParent() == null) {
            root.addView(parentLayout, new FrameLayout.LayoutParams(mWidth, mHeight, gravity));
        }
        if (mWidth > 0) {
            // Runs only for a positive width, because MATCH_PARENT is negative. It keeps the
            // overlay inside the root: with a root 1000 wide and a width of 400, an x of 800
            // becomes 600, and a negative x becomes 0.
            parentLayout.setX(Math.max(0, Math.min(x, root.getWidth() - mWidth)));
        }
        if (mHeight > 0) {
            parentLayout.setY(Math.max(0, Math.min(y, root.getHeight() - mHeight)));
        }
        parentLayout.bringToFront();
        show();
    }

    /**
     * Hides the overlay; if it was shown, the dismiss listener is told.
     */
    public void dismiss() {
        // Because of the displayed check, a second dismiss in a row does not notify the listener
        // again.
        if (displayed) {
            clear();
            if (mDismissListener != null) {
                mDismissListener.onDismiss();
            }
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // Checking a button also unchecks the previous one in the group, which calls here with
        // false; that call is ignored.
        if (isChecked) {
            final int groupId = (int) buttonView.getTag(R.id.group_id);
            final String language = (String) buttonView.getTag(R.id.language_code);
            final int id = buttonView.getId();
            final int name = (int) buttonView.getTag(R.id.name);
            Track mediaTrack = new Track(mContext, language, name, (byte) -1, id);
            if (mListener != null) {
                mListener.onItemSelectionChanged(groupId, mediaTrack);
            }
        }
    }

    public interface OnItemSelectionChangedListener {
        void onItemSelectionChanged(int groupId, Track mediaTrack);

        void onClose();
    }


    public void updateCutoutSpacing(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        if (parentLayout != null) {
            // The top and bottom insets are added to the initial padding, while left and right
            // replace it outright.
            parentLayout.setPadding(paddingLeft, paddingTop + initialTopPadding, paddingRight, paddingBottom + initialBottomPadding);
        }
    }
}
