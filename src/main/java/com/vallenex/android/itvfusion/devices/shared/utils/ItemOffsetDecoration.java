/*
 * Reads the offset in pixels once, then picks each item's side from the scroll direction and the
 * layout direction.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces a list's items: each item but the last is followed by the offset (a dimension resource)
 * in the list's direction.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int offset;

    public ItemOffsetDecoration(Context context, int offsetDimenRes) {
        offset = context.getResources().getDimensionPixelSize(offsetDimenRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
        // Unbound views and the last item get no space. With no adapter, count is 0, so every item
        // gets none.
        if (position == RecyclerView.NO_POSITION || position >= count - 1) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        RecyclerView.LayoutManager layout = parent.getLayoutManager();
        // Only a manager scrolling vertically and not horizontally counts as vertical. No manager
        // gets horizontal spacing.
        boolean vertical = layout != null && layout.canScrollVertically() && !layout.canScrollHorizontally();
        if (vertical) {
            outRect.set(0, 0, 0, offset);
        } else if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            outRect.set(offset, 0, 0, 0);
        } else {
            outRect.set(0, 0, offset, 0);
        }
    }
}
