package com.vallenex.android.itvfusion.devices.shared.interfaces;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ChoiceDefinition;

/**
 * Implementers supply the confirm callbacks. The default methods only build the confirmation
 * dialogs and route the positive button to those callbacks.
 */
public interface RecordingOptionInterface {
    void cancelRecordConfirmed(boolean withProtection, ChoiceDefinition choiceDefinition);
    void deleteRecordingConfirmed(boolean allRelated, ChoiceDefinition choiceDefinition);
    void recordConfirmed(ChoiceDefinition choiceDefinition, boolean allRelated);
    void unprotectRecording(String programmeMessage, String seriesMessage, int titleResId,
                                  boolean allRelated, ChoiceDefinition choiceDefinition,
                                  boolean forDelete, Context context);

    /**
     * Picks the dialog. A series with allRelated gets a delete-all prompt keyed on seriesMessage. A
     * series without allRelated gets the unprotect prompt. No series (null) gets a yes/no prompt
     * keyed on programmeMessage.
     */
    default void removeRecording(String programmeMessage, String seriesMessage, int titleResId, boolean allRelated,
                                ChoiceDefinition choiceDefinition, boolean forDelete, Context context) {
        if (seriesMessage != null) {
            if (allRelated) {
                showConfirmDeleteDialog(seriesMessage, titleResId, allRelated, choiceDefinition, forDelete, context,
                        R.string.delete_all_unprotected, R.string.generic_btn_cancel);
            } else {
                unprotectSingleDialog(programmeMessage, seriesMessage, titleResId, allRelated, choiceDefinition, forDelete, context);
            }
        } else {
            showConfirmDeleteDialog(programmeMessage, titleResId, allRelated, choiceDefinition, forDelete,
                    context, R.string.generic_btn_yes, R.string.generic_btn_no);
        }
    }

    default void unprotectSingleDialog(String programmeMessage, String seriesMessage, int titleResId, boolean allRelated,
                                      ChoiceDefinition choiceDefinition, boolean forDelete, Context context) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(R.string.unprotect_recording);
        // The series message is the dialog message and is parsed as HTML.
        dlg.setMessage(Html.fromHtml(seriesMessage));
        dlg.setPositiveButton(R.string.unprotect, (DialogInterface dialog, int whichButton) ->
                unprotectRecording(programmeMessage, seriesMessage, titleResId, allRelated, choiceDefinition, forDelete, context));
        dlg.setNegativeButton(R.string.generic_btn_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        dlg.create().show();
    }

    default void showConfirmDeleteDialog(String message, int titleResId, boolean allRelated,
                                         ChoiceDefinition choiceDefinition, boolean forDelete, Context context, int positiveLabelResId, int negativeLabelResId) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        // setTitle(int) reads titleResId as a string resource id, so callers must pass a valid
        // resource id here.
        dlg.setTitle(titleResId);
        dlg.setMessage(Html.fromHtml(message));
        // positiveLabelResId and negativeLabelResId are string resource ids used as the button
        // labels.
        dlg.setPositiveButton(positiveLabelResId, (DialogInterface dialog, int whichButton) -> {
            // forDelete picks delete over cancel. allRelated is forwarded unchanged to whichever
            // callback runs.
            if (forDelete) {
                deleteRecordingConfirmed(allRelated, choiceDefinition);
            } else {
                cancelRecordConfirmed(allRelated, choiceDefinition);
            }});
        dlg.setNegativeButton(negativeLabelResId, (dialog, which) -> {
            dialog.dismiss();
        });
        dlg.create().show();
    }
}
