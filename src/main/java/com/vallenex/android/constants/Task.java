package com.vallenex.android.constants;

/**
 * Recording task a program is scheduled with.
 */
public enum Task {
    UNSCHEDULED
}
