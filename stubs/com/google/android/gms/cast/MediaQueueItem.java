/*
 * A stand-in for Google Cast's com.google.android.gms.cast.MediaQueueItem, which is not served
 * here: the item a receiver plays.
 */
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;

    public MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }
}
