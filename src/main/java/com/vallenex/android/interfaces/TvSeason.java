package com.vallenex.android.interfaces;

/**
 * A season of a TV series as search finds it: it stands for its episodes, and
 * ItvEdgeManager.resolveSearch gives the episode to play.
 */
public interface TvSeason extends CommonInfo {
}
