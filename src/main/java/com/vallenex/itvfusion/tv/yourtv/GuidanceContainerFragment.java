package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.PlaybackUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An item's details as a guided step over the screen: its title, channel and time, and
 * description, and Play where it can be played now.
 */
public class GuidanceContainerFragment extends GuidedStepSupportFragment {

    private static final long ACTION_PLAY = 1;

    private CommonInfo item;
    /** The focused view and its parents when the details opened: the first one still shown takes the focus back. */
    private final List<View> focusedBefore = new ArrayList<>();

    public static void show(FragmentActivity activity, CommonInfo item) {
        GuidanceContainerFragment fragment = new GuidanceContainerFragment();
        fragment.item = item;
        for (View view = activity.getWindow().getDecorView().findFocus(); view != null;
             view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            fragment.focusedBefore.add(view);
        }
        // Added over the screen (GuidedStepSupportFragment.add would replace it), with the
        // back-stack entry and tag that add gives, so Back returns to the screen as it was.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.tv_main_frame, fragment, "leanBackGuidedStepSupportFragment")
                .addToBackStack("GuidedStepEntrance" + GuidanceContainerFragment.class.getName())
                .commit();
    }

    /**
     * Closes the details if they are on top.
     */
    public static void removeInstance(Activity activity) {
        if (activity instanceof FragmentActivity) {
            GuidedStepSupportFragment current = getCurrentGuidedStepSupportFragment(((FragmentActivity) activity).getSupportFragmentManager());
            if (current instanceof GuidanceContainerFragment) {
                current.finishGuidedStepSupportFragments();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (View view : focusedBefore) {
            if (view.isAttachedToWindow() && view.requestFocus()) {
                break;
            }
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String breadcrumb = "";
        TvChannel channel = TvChannel.getChannel(item);
        if (channel != null) {
            breadcrumb = channel.getChannelNumber() + " " + channel.getCallSign() + "  "
                    + PlaybackUtils.getRegularStripeSubtitle(item, false);
        }
        return new GuidanceStylist.Guidance(PlaybackUtils.getTitle(item), item.getDescription(), breadcrumb, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        if (isPlayableNow()) {
            actions.add(new GuidedAction.Builder(getContext()).id(ACTION_PLAY).title(android.R.string.ok).build());
        }
    }

    private boolean isPlayableNow() {
        return item.isTechnicallyPlayable() && (item instanceof TvChannel
                || item instanceof TvProgram && ((TvProgram) item).isCurrentlyRunning()
                || item.getType() == ItvObjectType.ASSET);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_PLAY) {
            Activity activity = getActivity();
            finishGuidedStepSupportFragments();
            boolean vod = item.getType() == ItvObjectType.ASSET;
            SingleActivity.startPlayback(activity, item, vod ? -2 : 0, vod ? PlayMode.VOD : PlayMode.LIVE);
        }
    }
}
