package com.vallenex.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler of playback messages for a screen. It holds the screen weakly, so a
 * pending message never keeps a closed screen; messages for a screen that is gone (or none, when
 * made with null) are dropped.
 */
public abstract class AbsPlaybackHandler<T> extends Handler {

    private final WeakReference<T> reference;

    protected AbsPlaybackHandler(T reference) {
        super(Looper.getMainLooper());
        this.reference = new WeakReference<>(reference);
    }

    @Override
    public final void handleMessage(Message msg) {
        T target = reference.get();
        if (target != null) {
            onMessageReceived(target, msg);
        }
    }

    public abstract void onMessageReceived(T context, Message msg);
}
