/*
 * Supplies route dialog fragments that use the app's dialog theme and pass their show, cancel and
 * dismiss events to listeners given to the factory. Each fragment holds a reference to the factory
 * that made it, and its overridden callbacks call the factory's private helpers, which skip any
 * listener that is null. The show listener is not called directly but set on the dialog as it is
 * created, so Android calls it when the dialog appears. A fragment whose factory field is null, as
 * after the system re-creates it, still builds the themed dialog but reports nothing.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.vallenex.android.itvfusion.R;

/**
 * Makes the Cast route picker and controller dialogs in the app's theme, and tells the given
 * listeners (any may be null) when one is shown, cancelled or dismissed, so that the caller can
 * pause its player meanwhile.
 */
public class ThemedMediaRouteDialogFactory extends MediaRouteDialogFactory {

    private final DialogInterface.OnCancelListener cancelListener;
    private final DialogInterface.OnShowListener showListener;
    private final DialogInterface.OnDismissListener dismissListener;

    /**
     * Form for callers that do not care about dismissal; the dismiss listener stays null.
     */
    public ThemedMediaRouteDialogFactory(DialogInterface.OnCancelListener cancelListener,
                                         DialogInterface.OnShowListener showListener) {
        this(cancelListener, showListener, null);
    }

    public ThemedMediaRouteDialogFactory(DialogInterface.OnCancelListener cancelListener,
                                         DialogInterface.OnShowListener showListener,
                                         DialogInterface.OnDismissListener dismissListener) {
        this.cancelListener = cancelListener;
        this.showListener = showListener;
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        // The factory is kept in a plain field, not in arguments, so the link lasts only as long
        // as this fragment instance.
        ChooserDialogFragment fragment = new ChooserDialogFragment();
        fragment.factory = this;
        return fragment;
    }

    @NonNull
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        ControllerDialogFragment fragment = new ControllerDialogFragment();
        fragment.factory = this;
        return fragment;
    }

    /**
     * Dialog.setOnShowListener replaces any show listener the dialog had, so the caller's listener
     * is the one that fires when the dialog appears.
     */
    private void onShow(Dialog dialog) {
        if (showListener != null) {
            dialog.setOnShowListener(showListener);
        }
    }

    private void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    private void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /** The route picker; a picker re-created by the system has no listeners. */
    public static class ChooserDialogFragment extends MediaRouteChooserDialogFragment {
        ThemedMediaRouteDialogFactory factory;

        @Override
        public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
            // The two-argument constructor applies CastRouteDialogTheme to the picker.
            return new MediaRouteChooserDialog(context, R.style.CastRouteDialogTheme);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The base class builds the dialog through onCreateChooserDialog above; the show
            // listener is hooked on here, before DialogFragment shows it.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (factory != null) {
                factory.onShow(dialog);
            }
            return dialog;
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            // The base handling runs first, then the caller's listener.
            super.onCancel(dialog);
            if (factory != null) {
                factory.onCancel(dialog);
            }
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            // A cancelled dialog is dismissed too, so a cancel reaches both the cancel and the
            // dismiss listener.
            super.onDismiss(dialog);
            if (factory != null) {
                factory.onDismiss(dialog);
            }
        }
    }

    /** The controller of the connected route; a controller re-created by the system has no listeners. */
    public static class ControllerDialogFragment extends MediaRouteControllerDialogFragment {
        ThemedMediaRouteDialogFactory factory;

        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
            // Same theme as the picker, so both dialogs look alike.
            return new MediaRouteControllerDialog(context, R.style.CastRouteDialogTheme);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // As in the picker, the show listener is set while the dialog is created and before it
            // is shown.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (factory != null) {
                factory.onShow(dialog);
            }
            return dialog;
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            if (factory != null) {
                factory.onCancel(dialog);
            }
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            // As in the picker, a cancel is followed by this dismiss, so both listeners hear of
            // it.
            super.onDismiss(dialog);
            if (factory != null) {
                factory.onDismiss(dialog);
            }
        }
    }
}
