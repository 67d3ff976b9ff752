package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * The screen the app runs on, as set by {@link #initialize} at the start of each screen.
 */
public final class LayoutUtils {

    private static DisplayMetrics sMetrics = new DisplayMetrics();
    private static boolean sTablet;

    private LayoutUtils() {
    }

    /**
     * @param screenSize the usable screen size in pixels, or null for the size of {@code metrics}
     */
    public static void initialize(Context context, DisplayMetrics metrics, boolean isTablet, Point screenSize) {
        DisplayMetrics copy = new DisplayMetrics();
        copy.setTo(metrics);
        if (screenSize != null) {
            copy.widthPixels = screenSize.x;
            copy.heightPixels = screenSize.y;
        }
        sMetrics = copy;
        sTablet = isTablet;
    }

    public static boolean isTablet() {
        return sTablet;
    }

    public static DisplayMetrics getMetrics() {
        return sMetrics;
    }

    public static int getScreenWidth() {
        return sMetrics.widthPixels;
    }

    public static int dpToPixels(int dp) {
        return Math.round(dp * sMetrics.density);
    }
}
