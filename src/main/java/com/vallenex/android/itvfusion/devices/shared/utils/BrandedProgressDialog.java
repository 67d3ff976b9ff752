/*
 * Builds indeterminate progress dialogs in R.style.BrandedProgressDialog; callers set their
 * message and show them.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.vallenex.android.itvfusion.R;

/**
 * Progress dialogs in the app's colours.
 */
public final class BrandedProgressDialog {

    /**
     * Private: only the static factory is offered.
     */
    private BrandedProgressDialog() {
    }

    public static ProgressDialog newInstance(Context context) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.BrandedProgressDialog);
        dialog.setIndeterminate(true);
        return dialog;
    }
}
