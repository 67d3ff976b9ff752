/*
 * Draws a string with one anti-aliased paint. On every draw the text size is set to the bounds'
 * height and the text is centred both ways. The colour comes from a ColorStateList: it is set to
 * the list's default at construction, and onStateChange swaps it. The narrower constructors all
 * chain into the ColorStateList one, turning colour resources into a pressed/selected list.
 */
package com.vallenex.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Draws a text, usually one icon-font glyph, centred and as high as the drawable's bounds.
 */
public class TextDrawable extends Drawable {

    /**
     * Converted to pixels once, at construction; at density 2.0 this gives 48 px for both width
     * and height.
     */
    private static final int INTRINSIC_SIZE_DP = 24;

    private final String text;
    private final ColorStateList colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int intrinsicSize;

    /**
     * The text is drawn in {@code colorRes}, and in {@code pressedColorRes} while pressed or
     * selected.
     */
    public TextDrawable(Context context, String text, int colorRes, int pressedColorRes) {
        this(context, text, pressedColors(context, colorRes, pressedColorRes));
    }

    /**
     * The text is drawn in the colour {@code colors} gives for the drawable's state.
     */
    public TextDrawable(Context context, String text, ColorStateList colors) {
        this.text = text;
        this.colors = colors;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(colors.getDefaultColor());
        // Math.round keeps fractional densities sensible, e.g. 24 × 1.5 = 36 px.
        intrinsicSize = Math.round(INTRINSIC_SIZE_DP * context.getResources().getDisplayMetrics().density);
    }

    /** The text in white. */
    public TextDrawable(Context context, String text) {
        this(context, text, android.R.color.white, android.R.color.white);
    }

    /** One glyph in white. */
    public TextDrawable(Context context, char glyph) {
        this(context, String.valueOf(glyph));
    }

    private static ColorStateList pressedColors(Context context, int colorRes, int pressedColorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        int pressedColor = ContextCompat.getColor(context, pressedColorRes);
        // A ColorStateList uses the first spec that matches, so the empty spec, which matches any
        // state, must come last as the fallback.
        return new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
                new int[]{pressedColor, pressedColor, color});
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Set on each draw, so the text scales with whatever bounds the drawable is given.
        paint.setTextSize(bounds.height());
        // ascent is negative and descent positive, so this centres the span between them. With
        // ascent −40 and descent 10, the baseline is centreY + 15. It must follow setTextSize
        // because both metrics depend on the size.
        float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public boolean isStateful() {
        // The framework calls onStateChange only when this is true.
        return colors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // If no spec matches, the list's default colour is used.
        int color = colors.getColorForState(state, colors.getDefaultColor());
        // Returning false when the colour is unchanged spares a redraw; true tells the framework
        // the look changed.
        if (color == paint.getColor()) {
            return false;
        }
        paint.setColor(color);
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The text covers only part of the bounds, so the rest stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
