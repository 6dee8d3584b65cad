/*
 * Configures each ad WebView once, in its constructor, so every page it later loads runs with
 * these settings.
 */
package com.sytalia.utils.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView for ad pages: the platform's own script bridges removed, and file access on, since
 * downloaded materials are loaded from the cache folder.
 */
public class SafeWebView extends WebView {
    public SafeWebView(Context context) {
        super(context);
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        getSettings().setAllowFileAccess(true);
    }
}
