/*
 * Measures and places children in rows, wrapping to a new row when the next child would pass the
 * available width. onMeasure and onLayout walk the children with the same wrapping rule, so the
 * two must change together, or children end up placed on rows they were not measured for. Both
 * passes cast each child's layout params to MarginLayoutParams. The four layout-param overrides
 * make sure children added from XML or by addView carry that type. GONE children take no space in
 * either pass.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new line where the next one does not fit.
 * Children's margins count (ViewGroup.MarginLayoutParams).
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width means no limit, so every child stays on one line. Otherwise the
        // limit is the spec size minus horizontal padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The used width and height passed are 0, so each child is measured against the whole
            // parent spec, whatever its position in the row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // The x > 0 test keeps a child wider than maxWidth on a row of its own instead of
            // leaving an empty row before it. For example, with maxWidth 300 and three children
            // 120 wide, the third wraps because 240 + 120 > 300, and y grows by the first row's
            // height.
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            x += childWidth;
            // The measured content width is the widest row reached, not the sum of all children.
            width = Math.max(width, x);
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // The height is the top of the last row plus that row's height. resolveSize lets an
        // EXACTLY spec override these sizes and an AT_MOST spec cap them.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Here the width comes from the bounds the parent assigned, while onMeasure took it from
        // the spec. Rows break in the same places only when the two agree.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            // Each slot spans both margins, so the child itself starts leftMargin in from the
            // slot's left edge and topMargin down from the row's top.
            int left = getPaddingLeft() + x + params.leftMargin;
            int top = getPaddingTop() + y + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        // A false result for plain LayoutParams makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams) when a child is added, which keeps the
        // MarginLayoutParams casts above valid.
        return params instanceof MarginLayoutParams;
    }
}
