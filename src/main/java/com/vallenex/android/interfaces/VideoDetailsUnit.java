package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VideoDetailsUnit extends Parcelable {

    String getYear();

    int getDuration();

    boolean isHd();

    boolean isCC();

    /**
     * The address of the trailer; empty when there is none.
     */
    String getTrailerUri();
}
