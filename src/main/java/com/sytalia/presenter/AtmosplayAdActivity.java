/*
 * Runs a playable or video ad in a WebView and walks it from the video page to either a native
 * "rigid" landing page or a page-drawn "animated" end card, reporting each step to AdEventManager
 * and to the base class's report methods. The page drives the flow through PlayableJsBridge
 * callbacks, which hop to the UI thread and update shared flags: normalLandingPageIsShowing,
 * animatedLandingPageIsShowing, isReplay and shouldSkipAnimatedEndCardCallback. Those flags decide
 * how install clicks, closes and the native close button are reported. onPageFinished tells video
 * and landing pages apart by URL and injects setup scripts, while lifecycle callbacks pause and
 * resume page audio and report the close event once.
 */
package com.sytalia.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.sytalia.AdEventManager;
import com.sytalia.utils.AdActionUtils;
import com.sytalia.utils.Logger;
import com.sytalia.constants.BusinessConstants;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdCacheManager;
import com.sytalia.entity.AdResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtmosplayAdActivity extends BaseAdActivity {

    private static final String TAG = "AtmosplayAdActivity";
    /**
     * Placeholder for a missing gesture coordinate or time; optDouble widens it to -1.0, while the
     * error path appends it as -1.
     */
    private static final int NO_VALUE = -1;
    boolean normalLandingPageIsShowing;
    boolean animatedLandingPageIsShowing;
    /**
     * Main-thread handler for the delayed video load and the install-button reveal; onDestroy
     * clears its pending tasks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set after the page asks for a replay; from then on mediationStart skips PRESENT_VIDEO_START
     * and onPageFinished shows the close button without a countdown.
     */
    boolean isReplay;
    private int replayCount;
    private boolean hasSentAdCloseEvent;
    /**
     * Set when the user skips to a landing page, so a later mediationEnd or animatedEndCard from
     * the page is ignored; mediationStart clears it.
     */
    private boolean shouldSkipAnimatedEndCardCallback;
    /**
     * Set when the video page finishes loading; getVideoDuration measures from it.
     */
    private long videoStartTimestamp;
    /**
     * resumeGame only restarts audio while this is true.
     */
    private boolean isActive;
    private boolean hasRewarded;

    /**
     * Picks the activity by ad type for a cached tag and passes the tag under extra_parc, or
     * returns without launching if the tag has no cached response. FLAG_ACTIVITY_NEW_TASK is added
     * for non-Activity contexts because Android requires it to start an activity from them.
     */
    public synchronized static void launch(Context context, String tag) {
        AdResponse adResponse = AdCacheManager.getInstance().getAdResponse(tag);
        if (adResponse == null) {
            Logger.error(TAG, "error: not cached the tag");
            return;
        }


        Intent intent;
        if (adResponse.isPlayableAd()) {
            intent = new Intent(context, AtmosplayAdActivity.class);
        } else if(adResponse.isApiAd()) {
            intent = new Intent(context, APIAdActivity.class);
        } else {
            intent = new Intent(context, WebActivity.class);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putString("extra_parc", tag);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // From Android M the video loads at once; older versions wait 500 ms via mHandler, which
        // onDestroy clears if the activity closes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loadVideo();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadVideo();
                }
            }, 500);
        }
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_AD_OPENED);
        reportAdPresent();
    }

    /**
     * Reports the click against whichever page is showing: the rigid landing page, the animated
     * end card, or, when neither flag is set, the video page.
     */
    private void actionInstall() {
        String landingPageType;
        if (normalLandingPageIsShowing) {
            landingPageType = "rigid";
            reportLandingPageClicked(landingPageType);
        } else if (!animatedLandingPageIsShowing) {
            reportVideoPageClicked();
        } else {
            landingPageType = "animated";
            reportLandingPageClicked(landingPageType);
        }

        startInstall();
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    private void loadVideo() {
        mLoadingView.setVisibility(View.VISIBLE);
        String url = TextUtils.isEmpty(mAdsResponse.getLocalVideoPath()) ? mAdsResponse.getVideoUrl() : "file://" + mAdsResponse.getLocalVideoPath();
        mWebview.loadUrl(url);
    }

    @Override
    Pair<Object, String> getJavascriptInterfaceAndName() {
        // Pages reach PlayableJsBridge under the name PlayableAds.
        return new Pair<>(new PlayableJsBridge(), "PlayableAds");
    }

    private class PlayableJsBridge {
        @JavascriptInterface
        public void mediationStart() {
            Logger.info(TAG, "mediationStart: ");
            // The flag is cleared on the calling JavaScript thread, before the UI-thread post, so
            // a new playback can deliver its end callbacks again.
            shouldSkipAnimatedEndCardCallback = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isReplay) {
                        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_VIDEO_START);
                    }
                    reportVideoStart();
                }
            });
        }

        @JavascriptInterface
        public void mediationEnd() {
            Logger.info(TAG, "mediationEnd: ");
            // Ignored once the user has skipped; otherwise the finish and reward are reported and
            // the rigid landing page opens.
            if (shouldSkipAnimatedEndCardCallback) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_VIDEO_FINISHED);
                    reportVideoFinished();
                    notifyAdRewarded();
                    openLandingPage();
                }
            });
        }

        @JavascriptInterface
        public void closeWebView() {
            Logger.info(TAG, "closeWebView: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no landing-page flag set the user is still on the video, so a force
                    // close is reported with the seconds watched; otherwise the dismissal is
                    // tagged rigid or animated.
                    String landingPageType;
                    if (normalLandingPageIsShowing) {
                        landingPageType = "rigid";
                        reportLandingPageDismissed(landingPageType);
                    } else if (!animatedLandingPageIsShowing) {
                        reportForceClose(getVideoDuration());
                    } else{
                        landingPageType = "animated";
                        reportLandingPageDismissed(landingPageType);
                    }
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void goInstallApp() {
            Logger.info(TAG, "goInstallApp: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionInstall();
                }
            });
        }

        @JavascriptInterface
        public void replay() {
            Logger.info(TAG, "replay: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    replayCount++;
                    normalLandingPageIsShowing = false;
                    animatedLandingPageIsShowing = false;

                    // Hides the countdown close button only when neither countdown applies.
                    // Example: primary 0 and secondary -1 hide it, while secondary 0 keeps it.
                    if (mAdsResponse.getPrimaryCountDownSeconds() <= 0 && mAdsResponse.getSecondaryCountDownSeconds() < 0) {
                        mCountDownCloseButton.setVisibility(View.GONE);
                    }
                    isReplay = true;
                }
            });
        }


        @JavascriptInterface
        public void MediapageClose() {
            Logger.info(TAG, "MediapageClose: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Already on the UI thread, so closeWebView's own runOnUiThread runs its task
                    // immediately.
                    closeWebView();
                }
            });
        }

        @JavascriptInterface
        public void MediapageClick() {
            Logger.info(TAG, "MediapageClick: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionInstall();
                }
            });

        }

        @JavascriptInterface
        public void videoDidFailLoading() {
            Logger.info(TAG, "videoDidFailLoading: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ends the ad on a failed video load; the close event is still sent later by
                    // onDestroy.
                    reportVideoLoadFailed();
                    AdEventManager.getInstance().reportEvent(mTag, StatusCode.UNKNOWN);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void landingPageReplay() {
            Logger.info(TAG, "replay: from landingPageReplay");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // replay() runs inline because this is already the UI thread, so the flags are
                    // reset before loadVideo reloads the video page.
                    replay();
                    loadVideo();
                }
            });
        }

        @JavascriptInterface
        public void animatedEndCard() {
            Logger.info(TAG, "animatedEndCard: ");
            // Same skip guard as mediationEnd; otherwise the end card drawn by the page becomes
            // the animated landing page instead of loading the rigid one.
            if (shouldSkipAnimatedEndCardCallback) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_VIDEO_FINISHED);
                    reportVideoFinished();
                    notifyAdRewarded();
                    animatedLandingPageDidShow();
                }
            });
        }
    }

    /**
     * Marks the animated end card as showing, sends the gestures gathered on the video, and shows
     * the close button with a count of zero.
     */
    private void animatedLandingPageDidShow() {
        animatedLandingPageIsShowing = true;

        reportGestures();

        showCountDownButton(0);

        reportLandingPageOpened("animated");
    }


    /**
     * On the video page the button skips to a landing page and the activity stays open; on either
     * landing page it reports closed and dismissed, then finishes.
     */
    @Override
    void onCloseButtonClicked() {

        String landingPageType;
        if (normalLandingPageIsShowing) {
            notifyAdClosed();
            landingPageType = "rigid";
        } else if (!animatedLandingPageIsShowing) {
            notifyOpenLandingPage();
            return;
        } else {
            notifyAdClosed();
            landingPageType = "animated";
        }
        reportLandingPageDismissed(landingPageType);
        finish();
    }

    /**
     * Sets hasSentAdCloseEvent so onDestroy does not report the close again.
     */
    private void notifyAdClosed() {
        hasSentAdCloseEvent = true;
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_AD_CLOSED);
    }

    private void notifyOpenLandingPage() {
        reportForceClose(getVideoDuration());
        // evaluateJavascript exists only from KitKat, so older devices cannot ask the page and go
        // straight to the rigid landing page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            openLandingPage();
        } else {
            shouldSkipAnimatedEndCardCallback = true;
            mWebview.evaluateJavascript("videoSkip()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(final String value) {
                    Logger.info(TAG, "evaluateJavascript: videoSkip() = " + value);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Boolean.valueOf is true only for the text true, so a false, null or
                            // unparsable result from videoSkip() falls back to the rigid landing
                            // page.
                            if (Boolean.valueOf(value)) {
                                animatedLandingPageIsShowing = true;
                                animatedLandingPageDidShow();
                            } else {
                                openLandingPage();
                            }
                        }
                    });
                }
            });
        }
    }

    private void openLandingPage() {
        Logger.info(TAG, "openLandingPage: ");
        // With neither a remote nor a local landing page there is nothing to show, so the ad is
        // closed and finished here.
        if (TextUtils.isEmpty(mAdsResponse.getLandingPageUrl()) && TextUtils.isEmpty(mAdsResponse.getLocalLandingPagePath())) {
            notifyAdClosed();
            finish();
            return;
        }

        // Gestures are requested before loadUrl, so getEvents() targets the video page that is
        // about to be replaced.
        reportGestures();

        String url = TextUtils.isEmpty(mAdsResponse.getLocalLandingPagePath()) ? mAdsResponse.getLandingPageUrl() : "file://" + mAdsResponse.getLocalLandingPagePath();
        mWebview.loadUrl(url);


        reportLandingPageOpened("rigid");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdsResponse == null) {
            return;
        }

        if (!hasSentAdCloseEvent) {
            notifyAdClosed();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    void onPageFinished(String url) {
        // On the video page, records the start time, swaps the loading view for the WebView and
        // runs the page's setup scripts before startAd().
        if (isVideoPageUrl(url)) {
            videoStartTimestamp = System.currentTimeMillis();
            mWebview.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mWebview.loadUrl("javascript:setAndroidVersion('" + AdActionUtils.getAndroidVersion() + "')");
            mWebview.loadUrl("javascript:setSdkVersionNumber('" + BusinessConstants.VERSION + "')");
            mWebview.loadUrl("javascript:startAd()");

            // The primary countdown wins when present; otherwise a secondary countdown of 0 or
            // more is used.
            if (mAdsResponse.hasPrimaryCountDown()) {
                if (!isReplay) {
                    showCountDownButton(mAdsResponse.getPrimaryCountDownSeconds());
                } else {
                    showCloseButton(false);
                }
            } else if (mAdsResponse.getSecondaryCountDownSeconds() >= 0) {
                if (!isReplay) {
                    showCountDownButton(mAdsResponse.getSecondaryCountDownSeconds());
                } else {
                    showCloseButton(false);
                }
            }
            // The delay is in seconds; e.g. 3 posts showInstallButton() after 3000 ms.
            if (mAdsResponse.getInstallButtonDelaySeconds() > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:showInstallButton()");
                    }
                }, mAdsResponse.getInstallButtonDelaySeconds() * 1000);
            }
        } else if (isNormalLandingPageUrl(url)) {
            // On the rigid landing page, hides the native close button and sets the flag so clicks
            // and closes are reported as rigid.
            hideCloseButton();
            normalLandingPageIsShowing = true;
            mWebview.loadUrl("javascript:setSdkVersionNumber('" + BusinessConstants.VERSION + "')");

            if (mAdsResponse.shouldShowReplayButton()) {
                mWebview.loadUrl("javascript:showReplayBtn()");
            }
        }
    }

    /**
     * Reads the page's gesture log with getEvents() and reports it as one string of x,y,videoTime
     * triples after the x,y,t: prefix. Example: events at (10,20) time 1.5 and (30,40) time 2 give
     * x,y,t:10.0,20.0,1.5:30.0,40.0,2.0:. Missing values become -1.0, and a parse failure,
     * including a missing center, appends -1,-1,-1: after any triples already built.
     */
    private void reportGestures() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // evaluateJavascript is unavailable below KitKat, so no gesture data is sent there.
            return;
        }

        mWebview.evaluateJavascript("getEvents()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder builder = new StringBuilder();
                        builder.append("x,y,t:");

                        try {
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("events");
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                JSONObject center = jsonObject.optJSONObject("center");
                                Double x = center.optDouble("x", NO_VALUE);
                                Double y = center.optDouble("y", NO_VALUE);
                                Double videoTime = jsonObject.optDouble("videoTime", NO_VALUE);
                                builder
                                     .append(x).append(",")
                                     .append(y).append(",")
                                     .append(videoTime).append(":");
                            }
                        } catch (Exception e) {
                            builder
                                    .append(NO_VALUE).append(",")
                                    .append(NO_VALUE).append(",")
                                    .append(NO_VALUE).append(":");
                        }

                        reportGestureData(builder.toString());

                    }
                });
            }
        });
    }

    /**
     * Sets the count, then on KitKat and later asks the page for getOrientation() and stores the
     * orientation and angle before showing the close button; a parse failure still shows it.
     */
    private void showCountDownButton(int countDown) {
        mCountDownCloseButton.setCount(countDown);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebview.evaluateJavascript("getOrientation()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(final String result) {
                    Logger.info(TAG, "onReceiveValue: " + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                videoOrientation = jsonObject.optString("orientation", "");
                                videoAngle = jsonObject.optInt("angle", 0);
                            } catch (Exception e) {
                                Logger.info(TAG, "getOrientation parse error");
                            }
                            showCloseButton(true);
                        }
                    });
                }
            });
        } else {
            showCloseButton(true);
        }
    }

    private void resumeGame() {
        // Guard so audio only resumes while the activity is in the foreground.
        if (!isActive) {
            return;
        }
        mWebview.loadUrl("javascript:resumeVideoAudio()");
        // Also resumes the page's background music element, which pauseGame pauses.
        mWebview.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    private void pauseGame() {
        mWebview.loadUrl("javascript:pauseVideoAudio()");
        mWebview.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdsResponse == null) {
            return;
        }
        // Cleared before pausing so resumeGame stays off until onResume.
        isActive = false;
        pauseGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdsResponse == null) {
            return;
        }
        isActive = true;
        resumeGame();
    }

    @Override
    boolean currentUrlCanBack(String url) {
        String landingPageUrl = mAdsResponse.getLandingPageUrl();
        String localLandingPageUrl = "file://" + mAdsResponse.getLocalLandingPagePath();
        String videoUrl = mAdsResponse.getVideoUrl();
        String localVideoUrl = "file://" + mAdsResponse.getLocalVideoPath();
        return !TextUtils.equals(url, landingPageUrl) && !TextUtils.equals(url, localLandingPageUrl) && !TextUtils.equals(url, videoUrl) && !TextUtils.equals(url, localVideoUrl);
    }

    @Override
    protected FrameLayout getCloseButtonParentFrameView() {
        FrameLayout frameLayout;
        float realWidth = getResources().getDisplayMetrics().widthPixels;
        float realHeight = getResources().getDisplayMetrics().heightPixels;
        float width, height;
        // Fit the largest 16:9 frame inside the screen
        if (realHeight > realWidth) {
            // Example: a 1080x2340 portrait screen has ratio 2.17, above 1.78, so the frame is
            // 1080x1920; a 1080x1920 screen is exactly 16:9 and keeps its full size.
            if (realHeight / realWidth > 16 / 9F) {
                width = realWidth;
                height = 16 / 9F * realWidth;
            } else {
                height = realHeight;
                width = realHeight / (16 / 9F);
            }
        } else {
            // Landscape mirrors this: a 2340x1080 screen gives a 1920x1080 frame.
            if (realWidth / realHeight > 16 / 9F) {
                height = realHeight;
                width = 16 / 9F * realHeight;
            } else {
                width = realWidth;
                height = realWidth / (16 / 9F);
            }
        }
        frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) width, (int) height);
        // Centered, so the spare space splits evenly on both sides when the screen is longer than
        // 16:9.
        layoutParams.gravity = Gravity.CENTER;
        frameLayout.setLayoutParams(layoutParams);
        return frameLayout;
    }

    /**
     * Guarded by hasRewarded so mediationEnd, animatedEndCard and replays report
     * PRESENT_SUCCESSFUL at most once.
     */
    private void notifyAdRewarded() {
        if (hasRewarded) {
            return;
        }
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_SUCCESSFUL);
        hasRewarded = true;
    }

    /**
     * Seconds since the video page last finished loading; e.g. 4500 ms elapsed gives 4.5.
     */
    float getVideoDuration() {
        return (System.currentTimeMillis() - videoStartTimestamp) / 1000F;
    }

    /**
     * Counts replay() calls, including those made through landingPageReplay.
     */
    @Override
    int getCurrentReplayCount() {
        return replayCount;
    }
}
