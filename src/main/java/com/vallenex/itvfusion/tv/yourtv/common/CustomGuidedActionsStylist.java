package com.vallenex.itvfusion.tv.yourtv.common;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

/**
 * Guided step actions whose next opening in edit mode can be skipped once, e.g. so that a text
 * field showing an error does not open with its text selected.
 */
public class CustomGuidedActionsStylist extends GuidedActionsStylist {

    private boolean disableFirstEditActionOpened;

    public void setDisableFirstEditActionOpened(boolean disable) {
        disableFirstEditActionOpened = disable;
    }

    @Override
    public void openInEditMode(GuidedAction action) {
        if (disableFirstEditActionOpened) {
            disableFirstEditActionOpened = false;
            return;
        }
        super.openInEditMode(action);
    }
}
