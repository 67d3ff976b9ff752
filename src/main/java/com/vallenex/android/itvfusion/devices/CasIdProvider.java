package com.vallenex.android.itvfusion.devices;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.ICasIdProvider;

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
}
