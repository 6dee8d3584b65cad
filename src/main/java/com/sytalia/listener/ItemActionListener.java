/*
 * Callbacks from a page-backed native ad view; the click callbacks get the WebView the click came
 * from.
 */
package com.sytalia.listener;

import android.webkit.WebView;

/**
 * What happens in a NativeAdExpressView's page: it can play, or the user clicked its video, its
 * button or its cover image.
 */
public interface ItemActionListener {
    void onPrepared();
    void onVideoClick(WebView webView);
    void onButtonClick(WebView webView);
    void onCoverImageClick(WebView webView);
}
