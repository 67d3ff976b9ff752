package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a GestureDetector's touches into the player's gestures: taps, a long press, and flings
 * by their main direction.
 */
public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final OnPlayerGestureListener mListener;

    public PlayerGestureListener(OnPlayerGestureListener listener) {
        mListener = listener;
    }

    /**
     * Taken, so the detector follows the gesture that starts here.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        mListener.onSingleTap();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mListener.onDoubleTap();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mListener.onLongClick();
    }

    /**
     * A fling counts in the direction it moved most; a fling up gives onGestureUp.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                mListener.onGestureLeft();
            } else {
                mListener.onGestureRight();
            }
        } else if (dy < 0) {
            mListener.onGestureUp();
        } else {
            mListener.onGestureDown();
        }
        return true;
    }
}
