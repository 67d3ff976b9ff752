package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface MultipleAvailableSourcesUnit extends Parcelable {

    /**
     * The sources in server order; an unknown source name gives a null entry.
     */
    MultipleAvailableSources.Source[] getAvailableSources();

    /**
     * Never null.
     */
    MultipleAvailableSources.MainSource getMainSource();
}
