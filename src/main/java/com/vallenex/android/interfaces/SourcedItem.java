package com.vallenex.android.interfaces;

/**
 * A programme offered through one kind of source (broadcast, catch-up, recording, on demand).
 */
public interface SourcedItem {
    MultipleAvailableSources.Source getSource();
}
