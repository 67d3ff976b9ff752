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
    void unprotectRecording(String programmeCode, String seriesCode, int recordingNum,
                                  boolean allRelated, ChoiceDefinition choiceDefinition,
                                  boolean forDelete, Context context);

    /**
     * Picks the dialog. A series with allRelated gets a delete-all prompt keyed on seriesCode. A
     * series without allRelated gets the unprotect prompt. No series (null) gets a yes/no prompt
     * keyed on programmeCode.
     */
    default void removeRecording(String programmeCode, String seriesCode, int recordingNum, boolean allRelated,
                                ChoiceDefinition choiceDefinition, boolean forDelete, Context context) {
        if (seriesCode != null) {
            if (allRelated) {
                showConfirmDeleteDialog(seriesCode, recordingNum, allRelated, choiceDefinition, forDelete, context,
                        R.string.delete_all_unprotected, R.string.generic_btn_cancel);
            } else {
                unprotectSingleDialog(programmeCode, seriesCode, recordingNum, allRelated, choiceDefinition, forDelete, context);
            }
        } else {
            showConfirmDeleteDialog(programmeCode, recordingNum, allRelated, choiceDefinition, forDelete,
                    context, R.string.generic_btn_yes, R.string.generic_btn_no);
        }
    }

    default void unprotectSingleDialog(String programmeCode, String seriesCode, int recordingNum, boolean allRelated,
                                      ChoiceDefinition choiceDefinition, boolean forDelete, Context context) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(R.string.unprotect_recording);
        // The series code is the dialog message and is parsed as HTML.
        dlg.setMessage(Html.fromHtml(seriesCode));
        dlg.setPositiveButton(R.string.unprotect, (DialogInterface dialog, int whichButton) ->
                unprotectRecording(programmeCode, seriesCode, recordingNum, allRelated, choiceDefinition, forDelete, context));
        dlg.setNegativeButton(R.string.generic_btn_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        dlg.create().show();
    }

    default void showConfirmDeleteDialog(String programmeCode, int recordingNum, boolean allRelated,
                                         ChoiceDefinition choiceDefinition, boolean forDelete, Context context, int deleteAll, int deleteNo) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        // setTitle(int) reads recordingNum as a string resource id, so callers must pass a valid
        // resource id here.
        dlg.setTitle(recordingNum);
        dlg.setMessage(Html.fromHtml(programmeCode));
        // deleteAll and deleteNo are string resource ids used as the button labels.
        dlg.setPositiveButton(deleteAll, (DialogInterface dialog, int whichButton) -> {
            // forDelete picks delete over cancel. allRelated is forwarded unchanged to whichever
            // callback runs.
            if (forDelete) {
                deleteRecordingConfirmed(allRelated, choiceDefinition);
            } else {
                cancelRecordConfirmed(allRelated, choiceDefinition);
            }});
        dlg.setNegativeButton(deleteNo, (dialog, which) -> {
            dialog.dismiss();
        });
        dlg.create().show();
    }
}
