package com.vallenex.android.itvfusion.devices.shared.players;

/**
 * The gestures made on the player's view.
 */
public interface OnPlayerGestureListener {

    void onSingleTap();

    void onDoubleTap();

    void onLongClick();

    void onGestureLeft();

    void onGestureRight();

    void onGestureUp();

    void onGestureDown();
}
