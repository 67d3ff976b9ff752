/*
 * A square view that draws a centred status icon and, while a download is in progress or paused, a
 * white progress ring that starts at the top. setState chooses which of five preset icons onDraw
 * paints, and setProgress sets how much of the ring is drawn; both trigger a redraw. onSizeChanged
 * computes the ring's bounds, which onDraw then uses. setEnabled stores a drawable state that is
 * applied to the icon on every draw, so the icon's colour selector can show the disabled look.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.offline.DownloadInfoStatus;
import com.vallenex.android.widget.TextDrawable;

public class DetailsDownloadIconView extends View {

    /**
     * The value 6 is only a default; init replaces it with 2dp converted to pixels.
     */
    private float strokeWidthProgress = 6;
    /**
     * Bounds of the progress arc, recomputed in onSizeChanged from the view size and stroke width.
     */
    private RectF rect = new RectF();
    private Paint paintProgress;

    private Drawable drawableDownload, drawableCancel, drawableDelete, drawablePause, drawableResume;
    private int textDrawableSize;
    private float progress = 0;
    private DownloadInfoStatus downloadStatus;
    /**
     * State set applied to the icon each time it is drawn; an empty array means enabled.
     */
    private int[] drawableState = new int[0];

    public DetailsDownloadIconView(Context context) {
        super(context);
        init();
    }

    public DetailsDownloadIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailsDownloadIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        drawableDownload = new TextDrawable(getContext(), "\ue9b8", AppCompatResources.getColorStateList(getContext(), R.color.details_info_button_color_selector));
        drawableCancel = new TextDrawable(getContext(), "\ue908", AppCompatResources.getColorStateList(getContext(), R.color.details_info_button_color_selector));
        drawableDelete = new TextDrawable(getContext(), "\ue90c", AppCompatResources.getColorStateList(getContext(), R.color.details_info_button_color_selector));
        drawablePause = new TextDrawable(getContext(), "\ue9b0", AppCompatResources.getColorStateList(getContext(), R.color.details_info_button_color_selector));
        drawableResume = new TextDrawable(getContext(), "\ue9b5", AppCompatResources.getColorStateList(getContext(), R.color.details_info_button_color_selector));

        // All five icons get the same square bounds at the origin, so onDraw can centre whichever
        // one is chosen with a single offset.
        textDrawableSize = getContext().getResources().getDimensionPixelSize(R.dimen.details_info_button_font_size);
        drawableDownload.setBounds(0, 0, textDrawableSize, textDrawableSize);
        drawableCancel.setBounds(0, 0, textDrawableSize, textDrawableSize);
        drawableDelete.setBounds(0, 0, textDrawableSize, textDrawableSize);
        drawablePause.setBounds(0, 0, textDrawableSize, textDrawableSize);
        drawableResume.setBounds(0, 0, textDrawableSize, textDrawableSize);

        // 2dp in pixels; for example, a display density of 3 gives a 6 px stroke.
        strokeWidthProgress = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics());
        paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintProgress.setStyle(Paint.Style.STROKE);
        paintProgress.setStrokeWidth(strokeWidthProgress);
        paintProgress.setStrokeCap(Paint.Cap.ROUND);
        paintProgress.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        downloadStatus = null;
        progress = 0;
    }

    public void setProgress(float progress) {
        // Keeps progress within 0 to 100, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.min(Math.max(progress, 0), 100);
        invalidate();
    }

    public void setState(DownloadInfoStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller of the two offered sizes is used for both sides, so the view is always
        // square.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by twice the stroke width keeps the round-capped ring inside the view; a 6 px
        // stroke in a 100 px view gives a rect from 12 to 88.
        float strokeSize = strokeWidthProgress * 2;
        rect.set(0 + (strokeSize), 0 + (strokeSize), w - (strokeSize), h - (strokeSize));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //progress
        if (downloadStatus == DownloadInfoStatus.InProgress || downloadStatus == DownloadInfoStatus.Paused) {
            // Converts percent to sweep degrees, so 25 gives 90; a start angle of -90 puts the
            // start at the top, and the sweep runs clockwise.
            float angle = progress * 360f / 100;
            canvas.drawArc(rect, -90, angle, false, paintProgress);
        }

        //icon
        canvas.save();
        // Centres the icon; a 100 px view with a 40 px icon shifts it by 30 on each axis. save and
        // restore undo the shift afterwards.
        canvas.translate((getWidth() - textDrawableSize) / 2f, (getHeight() - textDrawableSize) / 2f);
        Drawable drawable = getIconDrawableByState(downloadStatus);
        // The state is set before every draw because the chosen drawable can change between draws.
        drawable.setState(drawableState);
        drawable.draw(canvas);
        canvas.restore();
    }

    private Drawable getIconDrawableByState(DownloadInfoStatus state) {
        // With no status set (null), the download icon is shown.
        Drawable drawable = drawableDownload;
        if (state != null) {
            switch (state) {
                case InProgress:
                    drawable = drawablePause;
                    break;
                case Paused:
                    drawable = drawableResume;
                    break;
                case Pending:
                case Unknown:
                    drawable = drawableCancel;
                    break;
                default:
                    // Any status not listed above gets the delete icon.
                    drawable = drawableDelete;
                    break;
            }
        }
        return drawable;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A negated state_enabled entry marks the icon as disabled. The array is set before
        // super.setEnabled, which redraws the view, so the next draw picks it up.
        drawableState = enabled ? new int[0] : new int[]{-android.R.attr.state_enabled};
        super.setEnabled(enabled);
    }
}
