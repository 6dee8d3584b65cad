package com.sytalia.utils.web;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

/**
 * The WebView for ad pages: the platform's own script bridges removed, the SDK's bridges added only
 * from API level 17, and file access on, since downloaded materials are loaded from the cache folder.
 */
public class SafeWebView extends WebView {
    public SafeWebView(Context context) {
        super(context);
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        getSettings().setAllowFileAccess(true);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        // Below API level 17 page script reaches every public method of a bridge by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) super.addJavascriptInterface(object, name);
    }
}
