package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface CreditsUnit extends Parcelable {

    /**
     * Actor names joined with ", ".
     */
    String getCast();

    /**
     * Director names joined with ", ".
     */
    String getDirector();
}
