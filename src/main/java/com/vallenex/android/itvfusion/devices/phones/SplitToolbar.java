/*
 * A Toolbar that stretches its action menu across the full width and applies only the bottom
 * system-window inset, as bottom padding.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.content.Context;
import android.graphics.Rect;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SplitToolbar extends Toolbar {

	public SplitToolbar(Context context) {
		super(context);
		init();
	}
	
	public SplitToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Called from every constructor so that fitSystemWindows below receives insets.
	 */
	private void init() {
		setFitsSystemWindows(true);
	}
	
	@Override
	public void addView(View child, ViewGroup.LayoutParams lp) {
		// Modifies the caller's LayoutParams object so that the menu fills the toolbar width.
		if (child instanceof ActionMenuView) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		
		super.addView(child, lp);
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Left, top and right padding are kept. Returning true marks the insets as consumed.
		setPadding(getPaddingLeft(), getPaddingTop(),
				getPaddingRight(), insets.bottom);
		return true;
	}
}
