package com.vallenex.android.login;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The bridge the web sign-in page calls as "AndroidJSInterface": it hands back the credentials
 * of a sign-in, or the error that stopped it. The page calls on a background thread; the listener
 * is told on the UI thread.
 */
public class CognitoAuthJSInterface {

    public interface Listener {
        void updateCredentials(CognitoCredentials credentials);

        void onError(String error);
    }

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CognitoAuthJSInterface(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void updateCredentials(final String edgeEndPoint, final String token, final String providerId) {
        handler.post(() -> listener.updateCredentials(new CognitoCredentials(edgeEndPoint, token, providerId)));
    }

    @JavascriptInterface
    public void onError(final String error) {
        handler.post(() -> listener.onError(error));
    }
}
