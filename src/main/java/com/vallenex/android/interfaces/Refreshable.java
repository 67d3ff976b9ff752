package com.vallenex.android.interfaces;

/**
 * A screen that can load its content again.
 */
public interface Refreshable {
    void refresh();
}
