package com.vallenex.android.itvfusion.devices;

import android.content.Context;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.ICasIdProvider;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.utils.ItvLog;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;

public class CasIdProvider implements ICasIdProvider
{
    public static final String TAG = "CasIdProvider";

    @Override
    public String getCasId(Context context, DeviceFollowData deviceFollowData) {
        // The context is not used; a null deviceFollowData throws NullPointerException.
        return deviceFollowData.getDefaultClientCasId();
    }

    /**
     * No DRM library name is set; all three getters return an empty string.
     */
    public static String getDRMLibraryName(){
        return "";
    }

    public static String getDRMLibrarySOName(){
        return "";
    }

    public static String getDRMLibraryAPIName(){
        return "";
    }

    /**
     * The DRM verification data is given to the player before each open, since it depends on
     * whether that item is encrypted.
     */
    public static boolean shouldInitDRMOnStart() {
        return true;
    }

    public static boolean isPlayerPlaying(VOCommonPlayer player) {
        return player.getPlayerStatus() == VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING;
    }

    /**
     * The player's questions to the DRM module. Without a DRM library there is nothing to answer,
     * so the player is told to go on.
     */
    public static VO_OSMP_RETURN_CODE onVOSyncEvent(MinervaPlayer player, VO_OSMP_CB_SYNC_EVENT_ID id, int param1,
                                                    int param2, Object obj, ItvPlayableObject playing) {
        ItvLog.d(TAG, "sync event " + id + " (" + param1 + ", " + param2 + ")");
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
}
