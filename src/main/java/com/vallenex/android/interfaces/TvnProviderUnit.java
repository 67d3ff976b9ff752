package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface TvnProviderUnit extends Parcelable {

    /**
     * The provider's id, "" for content of the operator itself.
     */
    String getTvnProviderId();
}
