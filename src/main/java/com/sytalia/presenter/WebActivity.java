/*
 * Shows an ad landing page in the base activity's web view and reports its lifecycle through
 * AdEventManager under mTag. It loads the cached local file when one exists, otherwise the remote
 * URL. When the page finishes loading it hides the loading view, shows the page and close button,
 * and for MRAID creatives fires the ready events. Closing reports dismissal and a closed event,
 * which is preceded by a success event for rewarded ads. onDestroy sends those reports only if the
 * close path has not already done so. The page can start an install through the WebBridge object.
 */
package com.sytalia.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sytalia.AdEventManager;
import com.sytalia.utils.AdActionUtils;
import com.sytalia.utils.Logger;
import com.sytalia.constants.StatusCode;

/**
 * WebActivity shows an ad landing page in a web view.
 */

public class WebActivity extends BaseAdActivity {
    private static final String TAG = "WebActivity";

    /**
     * Set by notifyAdClosed; it keeps onDestroy from sending a second closed event after the close
     * button already sent one.
     */
    private boolean hasSentAdCloseEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mAdsResponse.getLocalPath())) {
            mWebview.loadUrl(mAdsResponse.getUrl());
        } else {
            mWebview.loadUrl("file://" + mAdsResponse.getLocalPath());
        }

        reportAdPresent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction without onCloseButtonClicked having run.
        if (!hasSentAdCloseEvent) {
            reportLandingPageDismissed(null);
            notifyAdClosed();
        }
    }

    @Override
    void onPageFinished(String url) {
        mLoadingView.setVisibility(View.GONE);
        mWebview.setVisibility(View.VISIBLE);
        showCloseButton(true);
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_VIDEO_START);

        // The three calls run in order: state DEFAULT, then ready, then viewable true.
        if (mAdsResponse.isMraid()) {
            mWebview.loadUrl("javascript:mraid.fireStateChangeEvent(mraid.STATES.DEFAULT)");
            mWebview.loadUrl("javascript:mraid.fireReadyEvent()");
            mWebview.loadUrl("javascript:mraid.fireViewableChangeEvent(true)");
        }
    }

    @Override
    void handleMraidCommand(WebView view, String url) {
        Logger.debug(TAG, "handleMraidCommand: " + url);
        // Only the open command is acted on; other MRAID commands are just logged.
        if (url.startsWith("mraid://open")) {
            handleMraidOpen(url);
        } else {
            Logger.info(TAG, "Mraid command: " + url);
        }
    }

    private void handleMraidOpen(String url) {
        try {
            Logger.debug(TAG, "handleMraidOpen: " + url);
            AdActionUtils.openUrl(this, url.replace("mraid://open?url=", ""));
            reportVideoPageClicked();
        } catch (Exception e) {
            Logger.error(TAG, "handleMraidOpen: ", e);
        }
    }

    @Override
    void onCloseButtonClicked() {
        // Both branches end in notifyAdClosed, which sets hasSentAdCloseEvent before finish()
        // leads to onDestroy.
        if (mAdsResponse.isNonRewarded()) {
            notifyAdClosed();
        } else {
            notifyAdRewarded();
        }

        reportLandingPageDismissed(null);
        finish();
    }

    private void actionInstall() {
        reportVideoPageClicked();
        startInstall();
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    private void notifyAdClosed() {
        hasSentAdCloseEvent = true;
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_AD_CLOSED);
    }

    /**
     * The success event is sent before the closed event.
     */
    private void notifyAdRewarded() {
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_SUCCESSFUL);
        notifyAdClosed();
    }

    /**
     * Its method is called on a WebView background thread, so the install is posted to the UI
     * thread.
     */
    private class WebBridge {
        @JavascriptInterface
        public void onInstallSelected() {
            WebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionInstall();
                }
            });
        }
    }

    @Override
    Pair<Object, String> getJavascriptInterfaceAndName() {
        // The page's script reaches the bridge under this name.
        return new Pair<>(new WebBridge(), "GALROVELAds");
    }

}
