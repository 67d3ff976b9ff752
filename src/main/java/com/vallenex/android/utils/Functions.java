package com.vallenex.android.utils;

/**
 * Function types used by the promise chains.
 */
public final class Functions {

    private Functions() {
    }

    /**
     * A function of one argument.
     */
    public interface F1<A, R> {
        R apply(A argument);
    }

    /**
     * A function of any number of arguments of one type.
     */
    public interface FN<R, A> {
        R apply(A[] arguments);
    }
}
