package com.vallenex.android.backoffice.vod;

/**
 * What plays next when an episode ends: the series' following episode.
 */
public class BingeObject {

    public final ItvVodAssetObject next;

    public BingeObject(ItvVodAssetObject next) {
        this.next = next;
    }
}
