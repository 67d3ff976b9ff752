package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface TvAssetUnit extends Parcelable {

    /**
     * A new object addressing the program's season, or null when it has none.
     */
    CommonInfo getSeasonObject();

    /**
     * A new object addressing the program's episode metadata, or null when it has none.
     */
    CommonInfo getMetadataObject();
}
