package com.vallenex.android.throwables;

/**
 * The app state can't be used (e.g. the session is gone after the process was restarted): the
 * screen has to be released and the user taken back to login.
 */
public class EmergencyReleaseException extends Exception {

    public EmergencyReleaseException(String message) {
        super(message);
    }
}
