/*
 * Shows an HTML ad page in a WebView that fills this frame, and reports the ad's lifecycle through
 * tracker URLs and a MultiWindowAdListener. The page loads from a local cache file when one is
 * set, or else from the ad's HTML URL, and onPrepared fires when the page finishes loading. Page
 * script calls back through the "atmosplay" JavaScript bridge when the video ends or fails, and
 * the view drives the page with javascript: calls to start, pause and resume. Visibility changes,
 * delivered through the visibility listener inherited from the base class, pause or resume
 * playback and fire exposure, and each touch release reports a click. Bridge callbacks arrive on a
 * WebView background thread, so listener calls are posted to a main-looper handler.
 */
package com.sytalia.presenter.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.report.AdEventReporter;
import com.sytalia.utils.AdActionUtils;
import com.sytalia.utils.Logger;
import com.sytalia.utils.web.SafeWebView;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdInfo;
import com.sytalia.listener.MultiWindowAdListener;

import java.util.HashMap;

public class AtmosWindowAdView extends BaseAdView {

    /**
     * 视频播放节点
     */
    private boolean started;
    private boolean videoStarted;
    private boolean videoFinished;

    private boolean visible = false;
    private WebView webView;
    private AdInfo adInfo;
    /**
     * Every listener call and delayed resume goes through this handler, so destroy can cancel all
     * pending ones with a single call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MultiWindowAdListener listener;
    /**
     * Counts completed plays and is sent as replay_num with each tracker report, so reports during
     * the first play carry 0.
     */
    private int replayCount;
    private ExposureListener exposureListener;
    /**
     * Set from outside; while true, a VISIBLE event only updates visible and shown, and skips
     * marking start, resuming and exposure.
     */
    private boolean hasHidden = false;
    /**
     * Set on VISIBLE and cleared on INVISIBLE or GONE, so hasShown reflects the current state.
     */
    private boolean shown;


    private void markStarted() {
        if (started)
            return;
        started = true;
    }

    private void reportStart() {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventReporter.report(getContext(), adInfo.getStartTrackers(), params);
    }

    /**
     * Tracker reporting runs on the calling thread, while the listener callback and navigation are
     * posted to the main thread.
     */
    private void reportClick() {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventReporter.report(getContext(), adInfo.getClickTrackers(), params);
        // notify the listener and open the ad target on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClicked();
                }
                // Deep-link ads pass both the action URL and the deep-link URL to openDeepLink;
                // other ads dispatch on their action type.
                if (adInfo.isDeepLink()) {
                    AdActionUtils.openDeepLink(getContext(), adInfo.getActionUrl(), adInfo.getDeepLinkUrl(), null);
                } else {
                    AdActionUtils.performAction(getContext(), adInfo.getActionType(), adInfo.getActionUrl());
                }
            }
        });
    }

    public AtmosWindowAdView(Context cxt, AdInfo adInfo, MultiWindowAdListener listener) {
        super(cxt);
        Logger.log("create AtmosWindowAdView");
        this.adInfo = adInfo;
        this.webView = new SafeWebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        replayCount = 0;
        // Page script can call the @JavascriptInterface methods below through the name atmosplay.
        webView.addJavascriptInterface(this, "atmosplay");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new PageLoadClient());
        this.listener = listener;
        this.visibilityListener = new VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                Logger.log("visibility:" + visibility);
                if (visibility == VISIBLE) {
                    if (hasHidden) {
                        visible = true;
                        shown = true;
                        return;
                    }
                    visible = true;
                    shown = true;
                    markStarted();
                    resumeVideoAudio();
                    // Resume is always sent twice: on Android 10 and later the second call is
                    // posted 500 ms later, and on older versions it follows at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resumeVideoAudio();
                            }
                        }, 500);
                    } else {
                        resumeVideoAudio();
                    }
                    if (exposureListener != null) {
                        exposureListener.onExposure();
                    }
                } else if (visibility == INVISIBLE || visibility == GONE) {
                    visible = false;
                    pauseVideoAudio();
                    shown = false;
                }
            }
        };
        if (TextUtils.isEmpty(adInfo.getCachePath())) {
            Logger.log("load html:");
            webView.loadUrl(adInfo.getHtmlUrl());
        } else {
            Logger.log("load cachePath:");
            webView.loadUrl("file://" + adInfo.getCachePath());
        }
        this.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void destroy() {
        // Pending posts are cancelled before the WebView is destroyed, so no queued runnable runs
        // against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        webView.clearCache(false);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        webView.destroy();
        this.exposureListener = null;
    }

    public void removeViewForParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }


    /**
     * Relies on the layout params set when the constructor added the WebView.
     */
    public void refreshWebViewSize(int w, int h) {
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.height = h;
        params.width = w;
        webView.setLayoutParams(params);
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every ACTION_UP counts as a click and is reported before the event is dispatched.
        if (ev.getAction() == MotionEvent.ACTION_UP)
            reportClick();
        // Move events are refused before they reach the WebView, so the page cannot be dragged or
        // scrolled.
        if (ev.getAction() == MotionEvent.ACTION_MOVE)
            return false;
        return super.dispatchTouchEvent(ev);
    }

    private class PageLoadClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every navigation the page starts, so the WebView stays on the
            // ad page and clicks go through dispatchTouchEvent instead.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) {
                listener.onPrepared(AtmosWindowAdView.this);
            }
        }
    }

    /**
     * Returns 0 when there is no ad info, and likewise for the height below.
     */
    public float getWindowWidth() {
        if (adInfo == null) {
            return 0;
        }
        return adInfo.getWidth();
    }


    public float getWindowHeight() {
        if (adInfo == null) {
            return 0;
        }
        return adInfo.getHeight();
    }


    @JavascriptInterface
    public void videoDidEndPlaying() {
        Logger.log("videoDidEndPlaying");
        // The end of a video is ignored while the view is hidden.
        if (!visible) {
            return;
        }

        HashMap<String, String> params = new HashMap<>(1);
        // The report uses the count before the increment: the first end reports replay_num 0 and
        // then sets replayCount to 1.
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventReporter.report(getContext(), adInfo.getFinishTrackers(), params);
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    // Passes the previous flag, so the listener gets false on the first finish and
                    // true on every later one.
                    listener.onVideoFinished(videoFinished);
                    videoFinished = true;
                }
            }
        });
        replayCount++;
    }

    @JavascriptInterface
    public void videoDidFailPlaying() {
        Logger.log("videoDidFailPlaying");

        // Failure is reported whatever the visibility, and it reaches the listener as
        // onPreparedFailed.
        HashMap<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        AdEventReporter.report(getContext(), adInfo.getFailTrackers(), params);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPreparedFailed(StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.code, StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.toString());
                }
            }
        });
    }

    public void pauseVideoAudio() {
        // Runs a function the loaded page must define; with no such function, nothing happens.
        webView.loadUrl("javascript:pauseVideoAudio()");
    }

    public void resumeVideoAudio() {
        webView.loadUrl("javascript:resumeVideoAudio()");
    }

    public void startAd() {
        // Start trackers fire on each call, tagged with the current replay count.
        reportStart();
        if (webView != null) {
            webView.loadUrl("javascript:startAd()");
        }
        if (listener != null) {
            // Passes the previous flag, so the first call reports false and later calls report
            // true.
            listener.onVideoStart(videoStarted);
            videoStarted = true;
        }
    }

    public boolean hasShown() {
        return shown;
    }


    public void setExposureListener(ExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    public void setHasHidden(boolean hasHidden) {
        this.hasHidden = hasHidden;
    }


    public interface ExposureListener {
        void onExposure();
    }

    int getCurrentReplayCount() {
        return replayCount;
    }

}
