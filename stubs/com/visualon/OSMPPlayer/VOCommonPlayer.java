/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist.
 */
package com.visualon.OSMPPlayer;

import android.view.SurfaceView;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;

/**
 * The player. Life cycle: init, open (the outcome arrives as an event), start/pause/setPosition,
 * stop, close (the player can open again), destroy. Positions are in milliseconds.
 */
public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

    VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam);

    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

    VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String apiName);

    VO_OSMP_RETURN_CODE setDRMFilePath(String path);

    VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);

    VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);

    VO_OSMP_RETURN_CODE setPreAgreedLicense(String license);

    VO_OSMP_RETURN_CODE setInitialBufferingTime(int time);

    VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time);

    VO_OSMP_RETURN_CODE setMaxBufferingTime(int time);

    VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages);

    VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages);

    String getVersion(VO_OSMP_MODULE_TYPE module);

    VO_OSMP_RETURN_CODE setView(SurfaceView view);

    VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
                             VOOSMPOpenParam openParam);

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE pause();

    VO_OSMP_RETURN_CODE stop();

    VO_OSMP_RETURN_CODE close();

    VO_OSMP_RETURN_CODE destroy();

    /**
     * Whether the player is loading, playing, paused or stopped.
     */
    VO_OSMP_STATUS getPlayerStatus();

    VO_OSMP_RETURN_CODE setPosition(long position);

    long getPosition();

    long getMinPosition();

    long getMaxPosition();

    /**
     * Length of a VOD source; 0 for live or while no source is open.
     */
    long getDuration();

    VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);
}
