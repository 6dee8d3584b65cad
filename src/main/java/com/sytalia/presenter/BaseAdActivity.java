/*
 * The full-screen screen for one cached ad. onCreate looks up the ad by the intent's tag and
 * finishes at once when there is none. It then builds the page, loading view and close button in
 * one frame and calls onCreated, which is where subclasses start. Subclasses override the
 * package-private hooks for back navigation, mraid commands, page loads and the close button. They
 * use the report methods, which send the ad's trackers for each event with the current replay
 * count as a macro.
 */
package com.sytalia.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytalia.entity.AdCacheManager;
import com.sytalia.entity.AdResponse;
import com.sytalia.report.AdEventReporter;
import com.sytalia.utils.AdActionUtils;
import com.sytalia.utils.web.SafeWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The full-screen ad screen: the ad from AdCacheManager under the intent's "extra_parc" tag, its
 * page in mWebview, a loading view, and a close button that can count down first. Subclasses give
 * the page's script bridge and handle its pages and the close button.
 */
public abstract class BaseAdActivity extends Activity {
    protected String mTag;
    protected AdResponse mAdsResponse;
    protected WebView mWebview;
    protected View mLoadingView;
    protected CountDownCloseButton mCountDownCloseButton;
    /** The page's orientation and angle, as the playable page reports them. */
    protected String videoOrientation;
    protected int videoAngle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTag = getIntent().getStringExtra("extra_parc");
        mAdsResponse = AdCacheManager.getInstance().getAdResponse(mTag);
        // Returning here leaves every view field null, which is why onDestroy and onBackPressed
        // check for null.
        if (mAdsResponse == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout frame = getCloseButtonParentFrameView();

        mWebview = new SafeWebView(this);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Called during onCreate, so a subclass must have its bridge ready before super.onCreate
        // returns.
        Pair<Object, String> bridge = getJavascriptInterfaceAndName();
        mWebview.addJavascriptInterface(bridge.first, bridge.second);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mraid://")) {
                    handleMraidCommand(view, url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                BaseAdActivity.this.onPageFinished(url);
            }
        });
        // The page starts hidden, like the loading view and close button, which start gone.
        mWebview.setVisibility(View.INVISIBLE);
        // The frame draws children in the order they are added: page first, then the loading view,
        // then the close button on top.
        frame.addView(mWebview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLoadingView = new ProgressBar(this);
        mLoadingView.setVisibility(View.GONE);
        frame.addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mCountDownCloseButton = new CountDownCloseButton(this);
        mCountDownCloseButton.setVisibility(View.GONE);
        mCountDownCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during the countdown do nothing; only the "X" state closes.
                if (mCountDownCloseButton.isClosable()) {
                    onCloseButtonClicked();
                }
            }
        });
        // 36 dp square. At density 2 that is 72 px, with 24 px margins.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        closeParams.setMargins(size / 3, size / 3, size / 3, size / 3);
        frame.addView(mCountDownCloseButton, closeParams);

        root.addView(frame);
        setContentView(root);
        onCreated();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCountDownCloseButton != null) {
            // Stops a countdown tick still posted, since the button re-posts itself every second.
            mCountDownCloseButton.removeCallbacks(mCountDownCloseButton);
        }
        if (mWebview != null) {
            mWebview.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back in the page's history only when the subclass allows it for the current URL.
        // Otherwise the default back action finishes the screen.
        if (mWebview != null && mWebview.canGoBack() && currentUrlCanBack(mWebview.getUrl())) {
            mWebview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** The script bridge and the name the page calls it by. */
    abstract Pair<Object, String> getJavascriptInterfaceAndName();

    protected void onCreated() {
    }

    void onCloseButtonClicked() {
        finish();
    }

    void onPageFinished(String url) {
    }

    void handleMraidCommand(WebView view, String url) {
    }

    boolean currentUrlCanBack(String url) {
        return true;
    }

    /**
     * Sent as the replay_num macro with every report; 0 unless a subclass counts replays.
     */
    int getCurrentReplayCount() {
        return 0;
    }

    /** The frame that holds the page and the close button; the whole screen unless overridden. */
    protected FrameLayout getCloseButtonParentFrameView() {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }

    /** Shows the close button: after counting down the seconds set on it, or at once. */
    void showCloseButton(boolean countDown) {
        mCountDownCloseButton.start(countDown);
    }

    void hideCloseButton() {
        mCountDownCloseButton.removeCallbacks(mCountDownCloseButton);
        mCountDownCloseButton.setVisibility(View.GONE);
    }

    /** Downloads the ad's app or opens the app market, as the ad says. */
    void startInstall() {
        if (mAdsResponse.isDownload()) {
            if (AdActionUtils.downloadApp(this, mAdsResponse.getAppUrl(), mAdsResponse.getAppName(), mAdsResponse.getDownloadMode())) {
                // The install trackers are sent only when downloadApp returns true; the market
                // route sends none.
                AdEventReporter.report(this, mAdsResponse.getInstallTrackingUrls(), null);
            }
        } else {
            AdActionUtils.openAppMarket(this, mAdsResponse.getMarketUrl(), mAdsResponse.getAppUrl());
        }
    }

    boolean isVideoPageUrl(String url) {
        return isPage(url, mAdsResponse.getVideoUrl(), mAdsResponse.getLocalVideoPath());
    }

    boolean isNormalLandingPageUrl(String url) {
        return isPage(url, mAdsResponse.getLandingPageUrl(), mAdsResponse.getLocalLandingPagePath());
    }

    private static boolean isPage(String url, String remote, String local) {
        return !TextUtils.isEmpty(url) && (url.equals(remote) || (!TextUtils.isEmpty(local) && url.equals("file://" + local)));
    }

    private void report(String event, String macro, String value) {
        Map<String, String> macros = new HashMap<>();
        // Always present, so every tracker can fill {replay_num}. The one extra macro is added
        // only when both its name and value are non-null.
        macros.put("replay_num", String.valueOf(getCurrentReplayCount()));
        if (macro != null && value != null) {
            macros.put(macro, value);
        }
        // The event name doubles as the tracker key in the ad's JSON; an event with no trackers
        // sends nothing.
        AdEventReporter.report(this, mAdsResponse.getTrackers(event), macros);
    }

    void reportAdPresent() {
        report("impression", null, null);
    }

    void reportVideoStart() {
        report("start", null, null);
    }

    void reportVideoFinished() {
        report("finish", null, null);
    }

    void reportVideoLoadFailed() {
        report("fail", null, null);
    }

    void reportForceClose(float seconds) {
        // The float is sent in its string form, so 3.5 seconds goes out as "3.5".
        report("close", "seconds", String.valueOf(seconds));
    }

    void reportLandingPageOpened(String landingPageType) {
        report("landing_page_open", "type", landingPageType);
    }

    void reportLandingPageClicked(String landingPageType) {
        report("landing_page_click", "type", landingPageType);
    }

    void reportLandingPageDismissed(String landingPageType) {
        report("landing_page_dismiss", "type", landingPageType);
    }

    void reportVideoPageClicked() {
        report("click", null, null);
    }

    void reportGestureData(String data) {
        report("gesture", "data", data);
    }

    /**
     * Counts the seconds set by setCount down, then shows as the close button.
     */
    static class CountDownCloseButton extends TextView implements Runnable {
        private int count;
        private boolean closable;

        CountDownCloseButton(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextColor(Color.WHITE);
            // Translucent black: 0x99 is the alpha of this ARGB color.
            setBackgroundColor(0x99000000);
        }

        void setCount(int count) {
            this.count = count;
        }

        boolean isClosable() {
            return closable;
        }

        void start(boolean countDown) {
            // Drops any tick already posted, so a restart never runs two countdowns at once.
            removeCallbacks(this);
            setVisibility(View.VISIBLE);
            if (!countDown) {
                // Without a countdown, the first run sees 0 and shows "X" at once. A count never
                // set also stays 0, so it shows "X" at once.
                count = 0;
            }
            run();
        }

        @Override
        public void run() {
            // closable is false for as long as the countdown is running. hideCloseButton stops the
            // ticks but leaves closable as it was.
            closable = count <= 0;
            if (closable) {
                setText("X");
            } else {
                // Shows the current value before lowering it, so a count of 3 shows 3, 2 and 1.
                setText(String.valueOf(count--));
                postDelayed(this, 1000);
            }
        }
    }
}
