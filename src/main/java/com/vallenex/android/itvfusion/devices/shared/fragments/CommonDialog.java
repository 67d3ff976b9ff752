package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.itvfusion.R;

/**
 * Builds the app's plain alert dialogs; the caller shows them.
 */
public final class CommonDialog {

    public interface Callbacks {
        void onPositiveClick();

        void onNegativeClick();
    }

    private CommonDialog() {
    }

    /**
     * A dialog with a positive and a negative button, each reported to callbacks. A null title or
     * message is left out.
     */
    public static AlertDialog createNew(Context context, String title, String message, String positive, String negative,
                                        final Callbacks callbacks) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> callbacks.onPositiveClick())
                .setNegativeButton(negative, (dialog, which) -> callbacks.onNegativeClick())
                .create();
    }

    /**
     * A dialog with one OK button that only closes it.
     */
    public static AlertDialog createNew(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.generic_btn_ok, null)
                .create();
    }
}
