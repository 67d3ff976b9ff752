/*
 * Passes each tag and message straight to android.util.Log at the level the method's letter names;
 * the format overloads build the message with String.format first.
 */
package com.vallenex.android.utils;

import android.util.Log;

/**
 * The library's logging, written to the Android log.
 */
public final class ItvLog {

    /**
     * A private constructor, so the class holds static methods only.
     */
    private ItvLog() {
    }

    public static void v(final String tag, final String msg) {
        Log.v(tag, msg);
    }

    public static void d(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    /**
     * The Throwable overloads hand the throwable to Log, which appends its stack trace to the
     * entry.
     */
    public static void d(final String tag, final String msg, final Throwable tr) {
        Log.d(tag, msg, tr);
    }

    /**
     * String.format uses the default locale and throws IllegalFormatException before anything is
     * logged when the format needs more arguments than given.
     */
    public static void d(final String tag, final String format, final Object... args) {
        Log.d(tag, String.format(format, args));
    }

    /** Logs a value that may be private (a playback address) at debug level. */
    public static void p(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    public static void i(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    public static void i(final String tag, final String format, final Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void w(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    public static void w(final String tag, final String msg, final Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Logs msg followed by detail, e.g. an error's message. */
    public static void e(final String tag, final String msg, final String detail) {
        // No space is added: msg "Failed:" and detail "timeout" log "Failed:timeout".
        Log.e(tag, msg + detail);
    }
}
