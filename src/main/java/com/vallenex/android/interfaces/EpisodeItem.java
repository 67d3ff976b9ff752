package com.vallenex.android.interfaces;

/**
 * An episode in a season's episode list.
 */
public interface EpisodeItem extends CommonInfo, NumberedItem, MultipleAvailableSources {
}
