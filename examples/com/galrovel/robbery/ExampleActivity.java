/*
 * Starts each of the five ad formats once from onCreate and prints every callback each one fires,
 * tagged with the format's label. The interstitial, reward video and float ad are shown from
 * inside their load listeners' onLoadFinished, and the window ad from onWindowAdPrepared, so each
 * show follows a finished load. The banner renders into the frame layout that is the activity's
 * content. LoadListener and ShowListener are shared printers, and the anonymous load listeners
 * extend LoadListener to add the show step.
 */
package com.galrovel.robbery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.sytalia.AtmosplayBanner;
import com.sytalia.AtmosplayFloatAd;
import com.sytalia.AtmosplayInterstitial;
import com.sytalia.AtmosplayRewardVideo;
import com.sytalia.AtmosplayWindowAd;
import com.sytalia.SytaLiaSettings;
import com.sytalia.entity.BannerSize;
import com.sytalia.entity.GDPRStatus;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.BannerListener;
import com.sytalia.listener.FloatAdListener;
import com.sytalia.listener.WindowAdListener;
import com.sytalia.presenter.widget.AtmosBannerView;

/**
 * Example host: uses each ad format as an app would, and prints every callback.
 */
public class ExampleActivity extends Activity {
    /**
     * One app id is handed to every format's init or constructor below.
     */
    static final String APP_ID = "robbery-app";

    /**
     * Every callback line comes out as [label] callback, for example "[float] onFloatAdClosed", so
     * the log shows which format fired it.
     */
    static void print(String format, String callback) {
        System.out.println("[" + format + "] " + callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame layout is both the screen's content and the container handed to the banner
        // below.
        FrameLayout bannerContainer = new FrameLayout(this);
        setContentView(bannerContainer);
        // The settings come before any load, so every request made below is built with them in
        // effect; AdRequestBuilder reads the GDPR consent each time it builds a request.
        SytaLiaSettings.enableAutoRequestPermissions(true);
        SytaLiaSettings.setGDPRConsent(GDPRStatus.CONSENT);

        final AtmosplayInterstitial interstitial = AtmosplayInterstitial.init(this, APP_ID);
        // The ad is shown only from onLoadFinished, after the super call has printed the load, so
        // the show always follows a finished load.
        interstitial.loadAd("main", new LoadListener("interstitial") {
            @Override
            public void onLoadFinished() {
                super.onLoadFinished();
                interstitial.show("main", new ShowListener("interstitial"));
            }
        });
        final AtmosplayRewardVideo rewardVideo = AtmosplayRewardVideo.init(this, APP_ID);
        // The same load-then-show pattern as the interstitial, on its own placement.
        rewardVideo.loadAd("reward", new LoadListener("reward video") {
            @Override
            public void onLoadFinished() {
                super.onLoadFinished();
                rewardVideo.show("reward", new ShowListener("reward video"));
            }
        });

        // The banner's placement, size and container are all given here, so its loadAd takes no
        // arguments.
        AtmosplayBanner banner = new AtmosplayBanner(this, APP_ID, "home", BannerSize.BANNER_320x50, bannerContainer);
        banner.setBannerListener(new BannerListener() {
            @Override public void onBannerClicked() { print("banner", "onBannerClicked"); }
            @Override public void onBannerPrepared(AtmosBannerView view) { print("banner", "onBannerPrepared"); }
            @Override public void onBannerPreparedFailed(int code, String msg) { print("banner", "onBannerPreparedFailed " + code + " " + msg); }
        });
        banner.loadAd();

        // The point and width are set before the load, so they are in place when the ad is shown:
        // x 20, y 400, width 300.
        final AtmosplayFloatAd floatAd = AtmosplayFloatAd.init(this, APP_ID);
        floatAd.setPointAndWidth(20, 400, 300);
        floatAd.loadAd("corner", new LoadListener("float") {
            @Override
            public void onLoadFinished() {
                super.onLoadFinished();
                // The activity is reached as ExampleActivity.this because inside the anonymous
                // listener, this is the listener.
                floatAd.show(ExampleActivity.this, "corner", new FloatAdListener() {
                    @Override public void onFloatAdClicked() { print("float", "onFloatAdClicked"); }
                    @Override public void onFloatAdClosed() { print("float", "onFloatAdClosed"); }
                    @Override public void onFloatAdEndPlaying() { print("float", "onFloatAdEndPlaying"); }
                    @Override public void onFloatAdError(int code, String msg) { print("float", "onFloatAdError " + code + " " + msg); }
                    @Override public void onFloatAdStartPlaying() { print("float", "onFloatAdStartPlaying"); }
                    @Override public void onUserEarnedReward() { print("float", "onUserEarnedReward"); }
                });
            }
        });

        // The window ad takes its placement at construction and is shown from its prepared
        // callback rather than from a load listener.
        final AtmosplayWindowAd windowAd = new AtmosplayWindowAd(this, APP_ID, "pip");
        windowAd.setPointAndWidth(0, 120, 320);
        windowAd.setWindowAdListener(new WindowAdListener() {
            @Override
            public void onWindowAdPrepared() {
                print("window", "onWindowAdPrepared");
                // This guard keeps a later prepared event from putting a second copy of the ad on
                // screen.
                if (!windowAd.hasShown()) {
                    windowAd.show(ExampleActivity.this);
                }
            }
            @Override public void onWindowAdPreparedFailed(int code, String msg) { print("window", "onWindowAdPreparedFailed " + code + " " + msg); }
            @Override public void onWindowAdClose() { print("window", "onWindowAdClose"); }
            @Override public void onWindowAdStart() { print("window", "onWindowAdStart"); }
            @Override public void onWindowAdFinished() { print("window", "onWindowAdFinished"); }
            @Override public void onWindowAdClicked() { print("window", "onWindowAdClicked"); }
        });
    }

    /**
     * Prints the two load outcomes; the anonymous subclasses above call super first, so the load
     * is logged before they show.
     */
    static class LoadListener implements AtmosplayAdLoadListener {
        private final String format;

        LoadListener(String format) {
            this.format = format;
        }

        @Override public void onLoadFinished() { print(format, "onLoadFinished"); }
        @Override public void onLoadFailed(int code, String msg) { print(format, "onLoadFailed " + code + " " + msg); }
    }

    /**
     * Prints the six show-time callbacks of a full-screen ad under its format label.
     */
    static class ShowListener implements AtmosplayAdListener {
        private final String format;

        ShowListener(String format) {
            this.format = format;
        }

        @Override public void onAdClosed() { print(format, "onAdClosed"); }
        @Override public void onAdsError(int code, String msg) { print(format, "onAdsError " + code + " " + msg); }
        @Override public void onLandingPageInstallBtnClicked() { print(format, "onLandingPageInstallBtnClicked"); }
        @Override public void onUserEarnedReward() { print(format, "onUserEarnedReward"); }
        @Override public void onVideoFinished() { print(format, "onVideoFinished"); }
        @Override public void onVideoStart() { print(format, "onVideoStart"); }
    }
}
