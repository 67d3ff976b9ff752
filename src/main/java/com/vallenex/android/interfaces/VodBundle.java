package com.vallenex.android.interfaces;

/**
 * A set of videos sold together, played through the playable it is given.
 */
public interface VodBundle {

    VodBundleUnit getVodBundleUnit();

    void setPlayable(Playable playable);

    default Playable getPlayable() {
        return getVodBundleUnit().getPlayable();
    }
}
