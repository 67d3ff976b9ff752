package com.vallenex.android.throwables;

/**
 * Parental control stays locked for the content (e.g. the PIN prompt was cancelled).
 */
public class ParentallyRestrictedException extends Exception {

    public ParentallyRestrictedException(String message) {
        super(message);
    }
}
