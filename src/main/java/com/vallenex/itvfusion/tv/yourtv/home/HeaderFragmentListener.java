package com.vallenex.itvfusion.tv.yourtv.home;

/**
 * A main fragment of the home screen that follows the headers sliding in and out.
 */
public interface HeaderFragmentListener {

    /**
     * The headers start to slide out ({@code isHidden}) or in.
     */
    void onHeaderFragmentTransitionStart(boolean isHidden);
}
