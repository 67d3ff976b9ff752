package com.vallenex.android.interfaces;

/**
 * An item that stands for one season of a series.
 */
public interface Seasoned {
    /**
     * The season's number; 0 or less when unknown.
     */
    int getSeasonNumber();
}
