/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist.
 */
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/**
 * Audio and subtitle tracks of the open source. Indexes are 0-based within each kind; -1 means
 * none. A selection takes effect at commitSelection().
 */
public interface VOCommonPlayerAssetSelection {

    /**
     * Number of audio tracks, or -1 while no source is open.
     */
    int getAudioCount();

    /**
     * Description of audio track i, or null if there is no such track.
     */
    VOOSMPAssetProperty getAudioProperty(int index);

    /**
     * Number of subtitle tracks, or -1 while no source is open.
     */
    int getSubtitleCount();

    /**
     * Description of subtitle track i, or null if there is no such track.
     */
    VOOSMPAssetProperty getSubtitleProperty(int index);

    /**
     * The tracks now playing, or null while no source is open.
     */
    VOOSMPAssetIndex getPlayingAsset();

    VO_OSMP_RETURN_CODE selectAudio(int index);

    VO_OSMP_RETURN_CODE selectSubtitle(int index);

    /**
     * Applies the pending selectAudio/selectSubtitle choices.
     */
    VO_OSMP_RETURN_CODE commitSelection();

    /**
     * Indexes of the playing tracks; the subtitle index is -1 while subtitles are off.
     */
    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }

    /**
     * Description of one track as indexed values: 0 is the track's name, 1 its language code. A
     * track whose source gives no language has no values (count 0).
     */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getValue(int index);
    }
}
