package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Opens the screens that items of a screen lead to.
 */
public interface ActionListener {

    /**
     * Shows the details of {@code item}; {@code origin} is the view it was chosen from, or null.
     */
    void presentDetails(CommonInfo item, View origin);
}
