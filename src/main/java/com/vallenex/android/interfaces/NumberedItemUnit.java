/*
 * Parcelable store of an item's number and its prefixed, optionally zero-padded text form.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface NumberedItemUnit extends Parcelable {

    int getNumber();

    /**
     * See NumberedItem.getNumberAsString.
     */
    String getNumberAsString(String prefix, int digits, boolean asZeroPadded);
}
