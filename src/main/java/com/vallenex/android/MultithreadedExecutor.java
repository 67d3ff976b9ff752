package com.vallenex.android;

/**
 * Base of the managers whose work runs on worker threads; {@link #cleanup()} releases what a
 * manager holds when the session ends.
 */
public abstract class MultithreadedExecutor {

    public abstract void cleanup();
}
