package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;

/**
 * Gives the id the CAS (DRM) system knows this device by.
 */
public interface ICasIdProvider {

    String getCasId(Context context, DeviceFollowData deviceFollowData);
}
