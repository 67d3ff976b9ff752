/*
 * Parcelable store of the Playable through which a VOD bundle plays.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VodBundleUnit extends Parcelable {

    Playable getPlayable();

    void setPlayable(Playable playable);
}
