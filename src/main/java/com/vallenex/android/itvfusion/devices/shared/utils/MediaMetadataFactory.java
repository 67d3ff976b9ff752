package com.vallenex.android.itvfusion.devices.shared.utils;

import com.google.android.gms.cast.MediaMetadata;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.PlaybackUtils;

/**
 * The Cast metadata of an item: a movie for on-demand assets and trailers, a TV show for episodes,
 * programs and recordings, generic for channels; its title and the line under it.
 */
public final class MediaMetadataFactory {

    private MediaMetadataFactory() {
    }

    public static MediaMetadata from(Playable playable) {
        MediaMetadata metadata = new MediaMetadata(mediaType(playable));
        DetailedInfoProvider info = new DetailedInfoProvider();
        metadata.putString(MediaMetadata.KEY_TITLE, PlaybackUtils.getTitle(playable));
        metadata.putString(MediaMetadata.KEY_SUBTITLE, info.getSubtitle(playable, true));
        return metadata;
    }

    private static int mediaType(Playable playable) {
        if (playable instanceof Episodic) {
            return MediaMetadata.MEDIA_TYPE_TV_SHOW;
        }
        switch (playable.getType()) {
            case ASSET:
            case TRAILER:
                return MediaMetadata.MEDIA_TYPE_MOVIE;
            case TV_SCHEDULE:
            case SINGLE_RECORDING:
            case RECORDING:
                return MediaMetadata.MEDIA_TYPE_TV_SHOW;
            default:
                return MediaMetadata.MEDIA_TYPE_GENERIC;
        }
    }
}
