/*
 * Shows a banner ad as HTML in a JavaScript-enabled web view sized to the requested BannerSize.
 * The view registers itself with the page under "GALROVELAds", so the page can call
 * onInstallSelected. When the base view reports it is VISIBLE, the impression URLs are reported
 * once and the exposure listener is told. Touch positions from ACTION_UP are kept and sent as dp
 * macros with the click URLs when the page reports a click. Links are opened in the external
 * browser, and each finished page load tells the BannerListener the banner is prepared.
 */
package com.sytalia.presenter.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.report.AdEventReporter;
import com.sytalia.utils.AdActionUtils;
import com.sytalia.utils.web.SafeWebView;
import com.sytalia.entity.BannerAdInfo;
import com.sytalia.entity.BannerSize;
import com.sytalia.listener.BannerListener;

import java.util.HashMap;

/**
 * 用于展示banner广告
 */

public class AtmosBannerView extends BaseAdView {
    private WebView webView;
    private Handler mainHandler;
    /**
     * Set on the first VISIBLE change and never reset; hasShown returns it.
     */
    private boolean exposed;
    /**
     * Makes trackExposure report the impression URLs at most once, however often the view becomes
     * visible.
     */
    private boolean impressionSent;
    /**
     * The position of the last ACTION_UP in pixels relative to this view; trackClick converts it
     * to dp.
     */
    private float touchX;
    private float touchY;
    private float density;

    private BannerAdInfo adInfo;
    private BannerListener listener;
    private ExposureListener exposureListener;

    public interface ExposureListener {
        void onExposed();
    }

    public AtmosBannerView(Context context, BannerAdInfo adInfo, BannerSize size, BannerListener listener) {
        super(context);

        mainHandler = new Handler(Looper.getMainLooper());
        density = getResources().getDisplayMetrics().density;
        this.adInfo = adInfo;

        webView = new SafeWebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface are callable from the page; onInstallSelected
        // is the one here.
        webView.addJavascriptInterface(this, "GALROVELAds");
        webView.setWebViewClient(new BannerWebViewClient());
        visibilityListener = new VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // The exposure listener is called on every VISIBLE change, while the impression is
                // reported only the first time.
                if (visibility == View.VISIBLE) {
                    exposed = true;
                    trackExposure();

                    if (exposureListener != null) {
                        exposureListener.onExposed();
                    }
                }
            }
        };

        this.listener = listener;

        webView.loadDataWithBaseURL(null, adInfo.getHtml(), "text/html", "utf-8", null);

        // Uses system display metrics, not this view's resources. At density 2, 728x90 becomes
        // 1456x180 px and the default becomes 640x100. A SMART_BANNER fills the screen width and
        // is 90 dp tall on tablets, 50 dp on portrait phones and 32 dp on landscape phones.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float webViewW, webViewH;
        // Switching on an enum throws NullPointerException if size is null.
        switch (size) {
            case BANNER_728x90:
                webViewW = 728 * dm.density;
                webViewH = 90 * dm.density;
                break;

            case SMART_BANNER:
                webViewW = dm.widthPixels;
                if (AdActionUtils.isTablet()) {
                    webViewH = 90 * dm.density;
                } else {
                    if (dm.heightPixels > dm.widthPixels) {
                        webViewH = 50 * dm.density;
                    } else {
                        webViewH = 32 * dm.density;
                    }
                }
                break;

            default:
                webViewW = 320 * dm.density;
                webViewH = 50 * dm.density;
                break;
        }

        addView(
                webView,
                new FrameLayout.LayoutParams( (int)webViewW, (int)webViewH, Gravity.CENTER)
        );
    }

    private void trackExposure() {
        if (impressionSent) {
            return;
        }

        AdEventReporter.report(getContext(), adInfo.getImpressionUrls(), null);

        impressionSent = true;
    }

    private void trackClick() {
        HashMap<String, String> macros = new HashMap<>();
        // Converts pixels to dp; a touch at x = 300 with density 2 gives "150.0".
        macros.put("click_x", String.valueOf(touchX / density));
        macros.put("click_y", String.valueOf(touchY / density));
        AdEventReporter.report(getContext(), adInfo.getClickUrls(), macros);
    }

    private void trackInstall() {
        AdEventReporter.report(getContext(), adInfo.getInstallTrackingUrls(), null);
    }

    public void setExposureListener(ExposureListener listener) {
        this.exposureListener = listener;
    }

    public boolean hasShown() {
        return exposed;
    }

    public void destroy() {
        // Drops queued click and download runnables so they cannot run after the web view is
        // destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup)getParent()).removeView(this);
        }
        webView.destroy();
        exposureListener = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only records the position; clicks are reported when the page calls onInstallSelected.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }

        return super.dispatchTouchEvent(event);
    }

    @JavascriptInterface
    public void onInstallSelected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBannerClicked();
                }
            }
        });
        trackClick();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // For download ads, installs are tracked only when downloadApp returns true; other
                // ads open the market and ignore the result.
                if (adInfo.isDownload()) {
                    if (AdActionUtils.downloadApp(getContext(), adInfo.getAppUrl(), adInfo.getAppName(), adInfo.getDownloadMode())) {
                        trackInstall();
                    }
                } else {
                    AdActionUtils.openAppMarket(getContext(), adInfo.getMarketUrl(), adInfo.getAppUrl());
                }
            }
        });
    }

    private class BannerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdActionUtils.openInBrowser(view.getContext(), url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Called on every finished page load, so the listener may hear this more than once.
            if (listener != null) {
                listener.onBannerPrepared(AtmosBannerView.this);
            }
        }
    }
}
