package com.vallenex.android.itvfusion.devices.shared.throwables;

/**
 * No fragment, or no activity, is there to take the call: the screen was left or not shown yet.
 */
public class FragmentDetachedException extends Exception {

    public FragmentDetachedException(String message) {
        super(message);
    }
}
