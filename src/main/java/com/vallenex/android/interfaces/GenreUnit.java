package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface GenreUnit extends Parcelable {

    /**
     * The genres joined with ", ", "" when there are none.
     */
    String getGenre();
}
