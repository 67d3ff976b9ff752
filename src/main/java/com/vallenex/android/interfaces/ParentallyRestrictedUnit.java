package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.ItvObjectType;

public interface ParentallyRestrictedUnit extends Parcelable {

    ItvObjectType getType();

    /**
     * 1 for adult content, 0 otherwise.
     */
    int getAdult();

    /**
     * The rating as the server sent it, "" when there is none.
     */
    String getRating();

    /**
     * True when the signed-in profile's parental settings block this rating and parental
     * control is locked.
     */
    boolean isRestricted();
}
