package com.vallenex.android.multiscreen;

import com.vallenex.android.R;

/**
 * An Android phone: it can take pushed content and hand over what it plays.
 */
public class ItvAndroidPhoneDevice extends ItvScreenDevice {

    public ItvAndroidPhoneDevice() {
        super(ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
    }

    @Override
    public int getPushIconRes() {
        return R.drawable.mse_phone;
    }
}
