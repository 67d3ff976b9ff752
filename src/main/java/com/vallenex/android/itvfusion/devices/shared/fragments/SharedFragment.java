package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.async.Promise;

/**
 * A screen of the main activity, shown in its fragment holder. It is made by
 * {@link #newInstance(Class, Object)} for its data (the parent object, which it shows first as its
 * root object), keeps the title it is shown with, and tells the main screen when it is resumed
 * and left.
 *
 * @param <T> the data the screen shows
 */
public abstract class SharedFragment<T> extends Fragment {

    /** The title of a screen that shows the operator's logo instead of a title. */
    public static final String NO_TITLE = "ACTIONBAR_NO_TITLE";

    /**
     * The main screen, as the fragments see it.
     */
    public interface Host {
        void onFragmentResumed(SharedFragment fragment);

        /** The screen was left; {@code enabled}: it reports leaving its tab to analytics. */
        void notifyFragmentExit(ItvFragmentType type, boolean enabled);

        /** An item (or a stripe) of {@code categoryStripe} was chosen. */
        void onAssetClick(Object data, View view, Stripe categoryStripe);

        /** "Show all" of the stripe was chosen. */
        void handleShowStripeDetails(Stripe stripe);

        void startPlaybackOf(CommonInfo info, boolean playSound);

        /** Plays from {@code bookmarkSeconds}. */
        void startPlaybackOf(CommonInfo info, boolean playSound, int bookmarkSeconds);
    }

    /** The promises this screen waits on; dropped when it is destroyed. */
    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    private T parentObject;
    private T rootObject;
    private CharSequence title;
    private boolean analyticsNavigationEnabled;
    private boolean titleAndLogoDisabled;
    private boolean offline;
    private View titleView;

    /**
     * A new screen of {@code type} showing {@code data}.
     */
    @SuppressWarnings("unchecked")
    public static <F extends SharedFragment<?>> F newInstance(Class<? extends F> type, Object data) {
        F fragment;
        try {
            fragment = type.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make a " + type.getSimpleName(), e);
        }
        ((SharedFragment<Object>) fragment).parentObject = data;
        ((SharedFragment<Object>) fragment).rootObject = data;
        return fragment;
    }

    public static <F extends SharedFragment<?>> F newInstance(Class<? extends F> type) {
        return newInstance(type, null);
    }

    public abstract ItvFragmentType getType();

    /** The view showing the screen's content in {@code rootView}, or null. */
    protected abstract View getContentView(ViewGroup rootView);

    /** The view showing the screen's title in {@code rootView}, or null. */
    protected abstract View getTitleView(ViewGroup rootView);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view instanceof ViewGroup) {
            getContentView((ViewGroup) view);
            titleView = getTitleView((ViewGroup) view);
            showTitle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof Host) {
            ((Host) getActivity()).onFragmentResumed(this);
        }
    }

    @Override
    public void onDestroy() {
        hopes.drop();
        if (getActivity() instanceof Host) {
            ((Host) getActivity()).notifyFragmentExit(getType(), analyticsNavigationEnabled);
        }
        super.onDestroy();
    }

    /**
     * The main activity this screen is shown in.
     *
     * @throws FragmentDetachedException when it is not shown in one
     */
    @SuppressWarnings("unchecked")
    public <A extends MinervaActivity> A getMainActivity() throws FragmentDetachedException {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MinervaActivity) || !isAdded()) {
            throw new FragmentDetachedException(getClass().getSimpleName() + " is not shown");
        }
        return (A) activity;
    }

    /** The main activity as the fragments see it, or null when not shown in one. */
    protected Host getMainScreen() {
        return getActivity() instanceof Host ? (Host) getActivity() : null;
    }

    /** The data the screen was made for. */
    public T getParentObject() {
        return parentObject;
    }

    /** What the screen shows now. */
    public T getRootObject() {
        return rootObject;
    }

    public void setRootObject(T rootObject) {
        this.rootObject = rootObject;
    }

    /** Sets the title the screen is shown with; returns the screen. */
    public SharedFragment<T> setActionBarTitle(CharSequence title) {
        setTitle(title);
        return this;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        showTitle();
    }

    public CharSequence getActionbarTitle() {
        return title;
    }

    /** Whether the title (and logo) stay hidden, also after full-screen playback. */
    public boolean isTitleAndLogoShouldBeDisabled() {
        return titleAndLogoDisabled;
    }

    /** Hides the title (and logo) for good. */
    public void disableTitleAndLogo() {
        titleAndLogoDisabled = true;
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    private void showTitle() {
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(NO_TITLE.contentEquals(title != null ? title : "") ? null : title);
        }
    }

    /** Whether leaving the screen is reported to analytics as leaving a tab. */
    public void setAnalyticsNavigationEnabled(boolean enabled) {
        analyticsNavigationEnabled = enabled;
    }

    /**
     * Shows the screen again from its root object: its view is made anew.
     */
    public void refresh() {
        if (isAdded() && !isStateSaved()) {
            getParentFragmentManager().beginTransaction().detach(this).commitNow();
            getParentFragmentManager().beginTransaction().attach(this).commitNow();
        }
    }

    /** {@code purchase} (the details and playable) was bought from this screen. */
    public void refresh(Pair<VideoDetails, Playable> purchase) {
        refresh();
    }

    /** What plays changed ({@code playable}, null when nothing plays); screens showing it override. */
    public void notifyPlaybackChanged(CommonInfo playable) {
    }

    /** The playable shown was updated (bookmark, watched); screens showing it override. */
    public void notifyPlayableUpdated() {
    }

    /** {@code dataManager} updated {@code item}; screens showing it override. */
    public void notifyDataChanged(AbsDataManager dataManager, CommonInfo item, Exception exception) {
    }

    /** Parental control was locked or unlocked: restricted items are shown anew. */
    public void notifyParentalLockChanged() {
        refresh();
    }

    /** Told the connection on every resume and change: back online, the screen is shown anew. */
    public void onConnectionChanged(boolean isConnected) {
        if (isConnected && offline) {
            refresh();
        }
        offline = !isConnected;
    }

    /** The player took the whole screen: the screen's menu is hidden meanwhile. */
    public void onFullScreenPlaybackStarted() {
        setMenuVisibility(false);
    }

    public void onFullScreenPlaybackStopped() {
        setMenuVisibility(true);
    }

    /** A root screen is opened from the drawer; Back from it goes to the landing page. */
    public boolean isRootFragment() {
        return false;
    }

    public boolean isDrawerSupported() {
        return true;
    }

    /** Whether the screen shows the main toolbar rather than one of its own. */
    public boolean usesMainToolbar() {
        return true;
    }

    public boolean isActionBarEnabled() {
        return true;
    }

    /** Whether leaving the screen is animated ({@link #performSharedElementExitTransition}). */
    public boolean isSharedElementAnimated() {
        return false;
    }

    /**
     * Fades the screen out; {@code listener} is told as the fade starts and ends.
     */
    public void performSharedElementExitTransition(Animator.AnimatorListener listener) {
        View view = getView();
        if (view != null) {
            view.animate().alpha(0f).setListener(listener).start();
        }
    }
}
