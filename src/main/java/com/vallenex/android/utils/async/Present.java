package com.vallenex.android.utils.async;

/**
 * A promise that already holds its value. Forgetting does not drop it: there is nothing to run it
 * again.
 */
public class Present<T> extends Promise<T> {

    public Present(T value) {
        super(value, null);
    }

    @Override
    public void forgetResult(Amnesia amnesia) {
        // a present keeps its value
    }
}
