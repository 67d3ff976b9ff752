package com.vallenex.android.login;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.vallenex.android.utils.ItvLog;

/**
 * Writes the console messages of the web sign-in page to the log.
 */
public class DebugWebChromeClient extends WebChromeClient {

    private static final String TAG = "DebugWebChromeClient";

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        ItvLog.d(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
