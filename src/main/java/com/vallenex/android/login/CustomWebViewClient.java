package com.vallenex.android.login;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the web sign-in in its WebView, which the sign-in screens hide (alpha 0) while the page
 * loads: a loaded page is shown.
 */
public class CustomWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setAlpha(1f);
    }
}
