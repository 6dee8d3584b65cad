/*
 * Exposes a BaseAdActivity's mWebview to tests outside this package.
 */
package com.sytalia.presenter;

import android.webkit.WebView;

/** Test helper: a screen's web view, where the page runs. */
public final class ScreenAccess {
    private ScreenAccess() { }

    public static WebView webView(BaseAdActivity screen) {
        return screen.mWebview;
    }
}
