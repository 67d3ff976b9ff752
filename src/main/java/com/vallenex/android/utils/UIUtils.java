package com.vallenex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.widget.TextDrawable;

/**
 * Helpers of the app's views.
 */
public final class UIUtils {

    private UIUtils() {
    }

    /**
     * The character of a hexadecimal code point, such as "e906" for an icon-font glyph.
     */
    public static char getCharFromHex(String hex) {
        return (char) Integer.parseInt(hex, 16);
    }

    /**
     * The text shown when a search finds nothing; "&lt;searchTerms&gt;" stands for the query.
     */
    public static String noResult = "No results for <searchTerms>";

    /**
     * The text shown when a search finds nothing and suggestions are shown instead.
     */
    public static String noDefaultResult = "No results for <searchTerms>. You might like:";

    /** Item styles of stripes whose posters are landscape (horizontal and widescreen). */
    private static final int ITEM_STYLE_HORIZONTAL = 1;
    private static final int ITEM_STYLE_WIDESCREEN = 4;

    /** A channel logo takes this share of the poster it sits in. */
    private static final float CHANNEL_LOGO_RATIO = 0.6f;

    /** The superhero poster's gradient covers this share of its height. */
    private static final float SUPERHERO_GRADIENT_COEFFICIENT = 0.5f;

    /** A stack of posters shows its top poster this much smaller than the item. */
    private static final float STACK_OF_POSTERS_RATIO = 0.9f;

    /** Channel logos asked for without a size are this many pixels square. */
    private static final int CHANNEL_LOGO_SIZE = 128;

    /**
     * The image an item shows in a stripe of the item style: the channel logo for a channel, the
     * landscape picture in horizontal and widescreen stripes, else the browse poster.
     */
    public static ImageUsage getImageUsage(CommonInfo item, int itemStyle) {
        if (item instanceof TvChannel) {
            return ImageUsage.CH_LOGO;
        }
        if (itemStyle == ITEM_STYLE_HORIZONTAL || itemStyle == ITEM_STYLE_WIDESCREEN) {
            return ImageUsage.S_DESC;
        }
        return ImageUsage.BROWSE;
    }

    /**
     * Sets the view's height and width (pixels or a LayoutParams constant), keeping its other
     * layout parameters.
     */
    public static void setLayoutParams(View view, int height, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.height = height;
            params.width = width;
        }
        view.setLayoutParams(params);
    }

    /**
     * The side of a square channel logo inside a poster of the size.
     */
    public static int getChannelLogoSize(int posterSize) {
        return Math.round(posterSize * CHANNEL_LOGO_RATIO);
    }

    /**
     * Shows the tag icon (the glyph {@code hexCode} in {@code colorRes} on {@code backgroundRes})
     * for items that hold episodes, and hides it for others.
     */
    public static void setUiTag(LinearLayoutCompat container, ImageView uiTag, CommonInfo item, String hexCode,
                                int colorRes, int backgroundRes) {
        if (isEpisodeContainer(item)) {
            uiTag.setImageDrawable(getIcoDrawable(container.getContext(), String.valueOf(getCharFromHex(hexCode)), colorRes));
            uiTag.setBackgroundResource(backgroundRes);
            uiTag.setVisibility(View.VISIBLE);
        } else {
            uiTag.setImageDrawable(null);
            uiTag.setVisibility(View.GONE);
        }
    }

    /**
     * A promise of the item's image for the usage at the size, on the session's edge server.
     * {@code stackOfPosters} asks for the smaller top poster of a stack.
     */
    public static ImagePromise makeImagePromise(CommonInfo item, ImageUsage usage, int width, int height,
                                                boolean useDefaultImage, String[] tagsMandatory,
                                                String[] tagsOptional, boolean stackOfPosters) {
        if (stackOfPosters) {
            width = Math.round(width * STACK_OF_POSTERS_RATIO);
            height = Math.round(height * STACK_OF_POSTERS_RATIO);
        }
        return new ImagePromise(new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(), width, height)
                .setCommonInfo(item)
                .setImageUsage(usage)
                .addTagsMandatory(tagsMandatory)
                .addTagsOptional(tagsOptional)
                .setUseDefaultImage(useDefaultImage));
    }

    /**
     * A promise of the channel's logo, failing when it has none.
     */
    public static ImagePromise makeChannelLogoPromise(TvChannel channel) {
        return makeImagePromise(channel, ImageUsage.CH_LOGO, CHANNEL_LOGO_SIZE, CHANNEL_LOGO_SIZE, false, null, null, false);
    }

    /**
     * A square of the colour, shown where a channel logo is missing.
     */
    public static Bitmap getChannelLogoFallbackImage(Context context, int colorRes) {
        Bitmap bitmap = Bitmap.createBitmap(CHANNEL_LOGO_SIZE, CHANNEL_LOGO_SIZE, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(ContextCompat.getColor(context, colorRes));
        return bitmap;
    }

    /**
     * "S2 E4", or only the part whose number is positive; empty when neither is.
     */
    public static String getSeasonEpisodeString(Context context, int seasonNumber, int episodeNumber) {
        if (seasonNumber > 0 && episodeNumber > 0) {
            return context.getString(R.string.season_episode_format, seasonNumber, episodeNumber);
        } else if (seasonNumber > 0) {
            return context.getString(R.string.season_format, seasonNumber);
        } else if (episodeNumber > 0) {
            return context.getString(R.string.episode_format, episodeNumber);
        }
        return "";
    }

    public static float getSuperheroGradientCoefficient() {
        return SUPERHERO_GRADIENT_COEFFICIENT;
    }

    /**
     * True for items that hold episodes: series, shows and recorded seasons or series.
     */
    public static boolean isEpisodeContainer(CommonInfo item) {
        ItvObjectType type = item.getType();
        return type == ItvObjectType.VOD_SERIES || type == ItvObjectType.SHOW
                || type == ItvObjectType.SEASON_RECORDING || type == ItvObjectType.SERIES_SCHEDULE;
    }

    /**
     * The icon-font glyph drawn in the colour.
     */
    public static Drawable getIcoDrawable(Context context, String glyph, int colorRes) {
        return new TextDrawable(context, glyph, colorRes, colorRes);
    }

    /**
     * A blurred copy of the bitmap (a box blur of the radius in pixels, run three times); null
     * for a null bitmap.
     */
    public static Bitmap blurImage(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * One box-blur pass along rows (or columns) from {@code in} to {@code out}.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean rows) {
        int lines = rows ? height : width;
        int length = rows ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[rows ? line * width + k : k * width + line];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                out[rows ? line * width + i : i * width + line] =
                        (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }

    /**
     * Pads the view by the system bars in fullscreen, and not at all otherwise. Returns true when
     * the padding was already so (nothing changed), false when it was changed.
     */
    public static boolean adjustPadding(boolean isFullscreen, View view) {
        Rect insets = isFullscreen ? getSystemUiInsets(((Activity) view.getContext()).getWindow()) : new Rect();
        Rect padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        if (padding.equals(insets)) {
            return true;
        }
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return false;
    }

    /**
     * The space the system bars and display cutout take at the window's edges; empty before the
     * window is laid out.
     */
    public static Rect getSystemUiInsets(Window window) {
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(window.getDecorView());
        if (windowInsets == null) {
            return new Rect();
        }
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        return new Rect(insets.left, insets.top, insets.right, insets.bottom);
    }
}
