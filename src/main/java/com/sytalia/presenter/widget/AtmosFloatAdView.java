/*
 * Shows a floating ad page with a transparent background in a JavaScript-enabled web view whose
 * height follows the ad's width-to-height ratio. It loads the cached local file when one exists,
 * otherwise the remote URL. Visibility changes from the base view update shown, and the first
 * VISIBLE change reports the impression and calls the exposure listener unless setHasHidden(true)
 * was called. Every touch release reports the click URLs and tells the listener on the main
 * thread. All in-page navigation is blocked, and a finished load calls the page's startAd() and
 * reports the view as prepared.
 */
package com.sytalia.presenter.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.report.AdEventReporter;
import com.sytalia.utils.web.SafeWebView;
import com.sytalia.entity.FloatAdInfo;
import com.sytalia.listener.MultiFloatAdListener;

public class AtmosFloatAdView extends BaseAdView {
    private WebView webView;
    private MultiFloatAdListener listener;
    private FloatAdInfo adInfo;
    /**
     * True while VISIBLE; INVISIBLE, GONE and destroy reset it to false.
     */
    private boolean shown;
    private boolean exposureTracked;
    /**
     * Once true, later VISIBLE changes only set shown and skip the impression and the exposure
     * listener.
     */
    private boolean hasHidden = false;
    private FloatExposureListener exposureListener;
    private Handler mainHandler;

    public interface FloatExposureListener {
        void onExposed();
    }

    public AtmosFloatAdView(Context context, FloatAdInfo adInfo, int width,
                            MultiFloatAdListener listener) {
        super(context);

        mainHandler = new Handler(Looper.getMainLooper());

        this.adInfo = adInfo;

        webView = new SafeWebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new FloatWebViewClient());
        visibilityListener = new VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    if (hasHidden) {
                        shown = true;
                        return;
                    }

                    shown = true;
                    trackExposure();

                    if (exposureListener != null) {
                        exposureListener.onExposed();
                    }
                }

                if (visibility == View.INVISIBLE ||
                        visibility == View.GONE) {
                    shown = false;
                }
            }
        };

        this.listener = listener;
        if (TextUtils.isEmpty(this.adInfo.getLocalPath())) {
            webView.loadUrl(this.adInfo.getUrl());
        } else {
            webView.loadUrl("file://" + this.adInfo.getLocalPath());
        }


        // Height is width divided by ratio; width 600 with ratio 1.5 gives 400.
        int height = (int)(width / adInfo.getRatio());
        addView(webView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    private void trackExposure() {
        if (exposureTracked) {
            return;
        }

        AdEventReporter.report(getContext(), adInfo.getImpressionUrls(), null);

        exposureTracked = true;
    }

    /**
     * There is no deduplication: every call reports the click URLs on the caller's thread, then
     * posts onClicked to the main looper.
     */
    private void trackClick() {
        AdEventReporter.report(getContext(), adInfo.getClickUrls(), null);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });

    }

    public void setExposureListener(FloatExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    public boolean hasShown() {
        return shown;
    }

    public void setHasHidden(boolean hasHidden) {
        this.hasHidden = hasHidden;
    }

    public float getRatio() {
        // Returns 0 when adInfo is null.
        return adInfo == null ? 0.0f : adInfo.getRatio();
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        // The false argument clears only the in-memory cache, not files on disk.
        webView.clearCache(false);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup)getParent()).removeView(this);
        }
        webView.destroy();
        shown = false;

        exposureListener = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every ACTION_UP counts as a click, including one that ends a drag.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            trackClick();
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Resizes only the web view; the ad ratio is not applied again.
     */
    public void refreshWebViewSize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        webView.setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * Detaches this view without destroying the web view, unlike destroy().
     */
    public void removeViewForParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup)getParent()).removeView(this);
        }
    }

    private class FloatWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every navigation, so the page never leaves what the
            // constructor loaded.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // startAd() is called only when a listener is set; with no listener the page is never
            // started.
            if (listener != null) {
                view.loadUrl("javascript:startAd()");
                listener.onPrepared(AtmosFloatAdView.this);
            }
        }
    }
}
