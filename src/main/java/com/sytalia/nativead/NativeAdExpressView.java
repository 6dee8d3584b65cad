/*
 * Shows an HTML native ad in a WebView and links it to Java through a script bridge registered as
 * "native". Bridge calls are posted to the main looper, where they update playState and forward
 * clicks to the ItemActionListener. playState is -1 until the page reports it can play, 0 while
 * ready and 1 after play() runs the page's PLAY() function, so play() plays each prepared page
 * once. Height follows width through the width-to-height ratio when one is set.
 */
package com.sytalia.nativead;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.utils.Logger;
import com.sytalia.utils.web.SafeWebView;
import com.sytalia.listener.ItemActionListener;

public class NativeAdExpressView extends FrameLayout {
    private ItemActionListener itemActionListener;
    private WebView webView;
    private float widthHeightRatio;

    /**
     * -1 means not ready or failed, 0 means ready and 1 means played; canPlay checks for 0.
     */
    private int playState = -1;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

     public NativeAdExpressView(Context context) {
        this(context, null);
    }

    public NativeAdExpressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.webView = new SafeWebView(context);
        this.webView.setLayoutParams(new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));

        this.addView(this.webView);
        // Scripts must run for the bridge and PLAY(); on API 17 and up, media may start without a
        // user tap, so play() can start video.
        this.webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        this.addBridge(new JsBridge());

        // Returning true cancels every navigation inside the WebView, so links in the ad never
        // load there; clicks reach Java through the bridge.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The form that devices below API level 24 call.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
    }

    public void addBridge(Object jsBridge) {
        this.webView.addJavascriptInterface(jsBridge, "native");
    }

    public boolean canPlay() {
        return this.playState == 0;
    }

    private void notifyPrepared() {
        if(this.itemActionListener == null) {
            Logger.log("internal error, do not setting an available item action listener");
            return;
        }
        this.itemActionListener.onPrepared();
    }

    public void loadData(String data) {
        // Loads the HTML with an empty base URL as UTF-8; readiness comes later from the page's
        // nativeCanPlay call, not from onPageFinished.
        this.webView.loadDataWithBaseURL("", data, "text/html", "utf-8", null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio at or below about 0.001, including the unset 0, keeps normal measuring;
        // otherwise height is fixed at width divided by ratio, so width 1080 and ratio 1.5 give
        // 720.
        if(this.widthHeightRatio - 0.001 < 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width / this.widthHeightRatio);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

    }

    public void play() {
        if(this.canPlay()) {
            this.playWithoutCheck();
            this.playState = 1;
        }else {
            Logger.log("ad was not prepared.");
        }
    }

    /**
     * Runs the page's PLAY() without checking playState; play() is the guarded form.
     */
    public void playWithoutCheck() {
        this.webView.loadUrl("javascript:PLAY()");
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    public void setNativeItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    /**
     * requestLayout makes onMeasure apply the new ratio.
     */
    public void setWidthHeightRatio(float ratio) {
        this.widthHeightRatio = ratio;
        this.requestLayout();
    }

    /**
     * These methods run on a WebView thread, so each posts its work to mainHandler and listener
     * calls and playState changes happen on the main thread.
     */
    private class JsBridge {
        @JavascriptInterface
        public void nativeVideoDidClick() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyVideoClick();
                }
            });
        }

        @JavascriptInterface
        public void nativeButtonClick() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyButtonClick();
                }
            });
        }

        @JavascriptInterface
        public void nativeCanPlay() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playState = 0;
                    notifyPrepared();
                }
            });
        }

        @JavascriptInterface
        public void nativeCoverImageDidClick() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCoverClick();
                }
            });
        }

        /**
         * A load failure returns playState to -1, so play() refuses until the page reports it can
         * play again.
         */
        @JavascriptInterface
        public void nativeLoadFail() {
            Logger.log("nativeLoadFail: ");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playState = -1;
                }
            });
        }
    }


    private void notifyButtonClick() {
        this.itemActionListener.onButtonClick(this.webView);
    }

    private void notifyCoverClick() {
        this.itemActionListener.onCoverImageClick(this.webView);
    }

    private void notifyVideoClick() {
        this.itemActionListener.onVideoClick(this.webView);
    }
}
