/*
 * Presents leanback list rows that zoom focused items by the medium factor, with the focus dimmer
 * chosen by the caller, and pads each row's horizontal grid so its first and last items sit inside
 * the safe zone.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * A list row whose items start and end inside the screen's safe zone.
 */
public class CustomListRowPresenter extends ListRowPresenter {

    private final int safeZone;

    public CustomListRowPresenter(Context context, boolean useFocusDimmer) {
        super(FocusHighlight.ZOOM_FACTOR_MEDIUM, useFocusDimmer);
        safeZone = context.getResources().getDimensionPixelSize(R.dimen.safe_zone);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        HorizontalGridView gridView = ((ViewHolder) holder).getGridView();
        // Only the left and right padding become the safe-zone width. Top and bottom keep the
        // values the superclass call just set, which is why this runs after that call.
        gridView.setPadding(safeZone, gridView.getPaddingTop(), safeZone, gridView.getPaddingBottom());
    }
}
