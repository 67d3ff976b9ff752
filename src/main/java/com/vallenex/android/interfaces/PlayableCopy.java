package com.vallenex.android.interfaces;

/**
 * A copy of the playable a player plays, handed to its listeners; its position is the playback
 * position in seconds when the copy was made.
 */
public interface PlayableCopy extends Playable {
}
