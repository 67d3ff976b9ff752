/*
 * Extends the shared player feature base; loading native libraries does nothing here.
 */
package com.vallenex.android.itvfusion.devices;

import com.vallenex.android.playback.PlayerFeaturesBase;

public class PlayerFeatures extends PlayerFeaturesBase
{
    public static void loadNativeLibs()
    {
    }
}
