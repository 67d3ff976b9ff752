package com.vallenex.android.utils;

/**
 * Something named by id, with the title shown for it (e.g. a stream that plays on another device).
 */
public class IdTitle {
    public final String id;
    public final String title;

    public IdTitle(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
