package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface PurchasableUnit extends Parcelable {

    String getPlayableId();

    boolean isPurchased();

    /**
     * True when the price is 0 or not given.
     */
    boolean isFree();
}
