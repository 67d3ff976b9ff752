package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A button of the details screen made of an icon and a title: enabling or disabling it does the
 * same to its children, and a disabled one is drawn faded.
 */
public class LinearLayoutButton extends LinearLayout {

    private static final float DISABLED_ALPHA = 0.4f;

    public LinearLayoutButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
        setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }
}
