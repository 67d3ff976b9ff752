package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.core.util.Pair;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.configurables.StripeStyle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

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

    /**
     * The size (width, height in px) of the picture-in-picture player: a 16:9 window a third of
     * the screen's width on tablets, half of it on phones.
     */
    public static Pair<Integer, Integer> getPipSize() {
        int width = sMetrics.widthPixels / (sTablet ? 3 : 2);
        return new Pair<>(width, width * 9 / 16);
    }

    /**
     * The size in scaled pixels of {@code pixels} on this screen.
     */
    public static float pixelsToSp(float pixels, Context context) {
        return pixels / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * The title's text size (px) of a programme card without a poster, for the stripe's poster
     * scaling (StripeStyle.SCALING_*).
     */
    public static float getDefaultTvContentTitleTextSize(int posterScaling, Context context) {
        return scaled(context.getResources().getDimension(R.dimen.tv_content_default_title_text_size), posterScaling);
    }

    public static float getDefaultTvContentSubTitleTextSize(int posterScaling, Context context) {
        return scaled(context.getResources().getDimension(R.dimen.tv_content_default_subtitle_text_size), posterScaling);
    }

    /** The channel logo's size (px) on a programme card without a poster. */
    public static int getDefaultTvContentImageSize(int posterScaling, Context context) {
        return Math.round(scaled(context.getResources().getDimension(R.dimen.tv_content_default_image_size), posterScaling));
    }

    /** Small (32) cards take 3/4 of the medium size, large (128) ones 5/4. */
    private static float scaled(float medium, int posterScaling) {
        switch (posterScaling) {
            case StripeStyle.SCALING_SMALL:
                return medium * 0.75f;
            case StripeStyle.SCALING_LARGE:
                return medium * 1.25f;
            default:
                return medium;
        }
    }

    /**
     * The first maxChars characters of the stream's text (UTF-8), or null when it can't be read.
     * The stream is closed.
     */
    public static String getFromStream(Context context, InputStream stream, int maxChars) {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            char[] buffer = new char[maxChars];
            int length = 0;
            int read;
            while (length < maxChars && (read = reader.read(buffer, length, maxChars - length)) != -1) {
                length += read;
            }
            return new String(buffer, 0, length);
        } catch (IOException e) {
            ItvLog.w("LayoutUtils", "Can't read stream", e);
            return null;
        }
    }
}
