package com.vallenex.android.multiscreen;

import com.vallenex.android.R;

/**
 * An Android tablet: it can take pushed content and hand over what it plays.
 */
public class ItvAndroidTabDevice extends ItvScreenDevice {

    public ItvAndroidTabDevice() {
        super(ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
    }

    @Override
    public int getPushIconRes() {
        return R.drawable.mse_tablet;
    }
}
