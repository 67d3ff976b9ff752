package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VideoDetailsUnit extends Parcelable {

    String getYear();

    int getDuration();

    boolean isHd();
}
