/*
 * Shows a native ad's HTML in a full-screen portrait activity with a back button and a thin
 * loading bar. open() passes the HTML and an ad id as intent extras. onCreate reads the extras
 * back and looks the ad up in AdCacheManager, and it closes at once if either is missing. It
 * stacks the ad view, the progress bar and the back button in one frame, then starts a fake
 * progress animation. The page's script drives the rest through NativeAdBridge: nativeCanPlay
 * stops the bar and starts playback, and nativeButtonClick either downloads the app or opens the
 * app market.
 */
package com.sytalia.presenter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.sytalia.report.AdEventReporter;
import com.sytalia.utils.AdActionUtils;
import com.sytalia.utils.Logger;
import com.sytalia.utils.ResourceLoader;
import com.sytalia.entity.AdCacheManager;
import com.sytalia.entity.AdResponse;
import com.sytalia.nativead.NativeAdExpressView;

/**
 * 信息流广告落地页Activity
 */
public class NativeAdLandingPageActivity extends Activity {
    /**
     * A gray strip 2 dp tall and as wide as the screen; progress is shown by sliding it sideways
     * with translationX, not by changing its width.
     */
    private View progressBar;

    private NativeAdExpressView adView;

    // 用来管理progressBar动画进度
    private ValueAnimator progressAnimator;

    /**
     * Looked up once in onCreate and read by the bridge callbacks; it is non-null whenever views
     * exist, because onCreate returns before building them otherwise.
     */
    private AdResponse adInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String htmlContent = getIntent().getStringExtra("content_html");
        // The extra keys must match the ones written in open().
        String adId = getIntent().getStringExtra("extra_parc");
        adInfo = AdCacheManager.getInstance().getAdResponse(adId);


        // finish() does not return by itself, so an invalid ad returns here and builds no views.
        if (TextUtils.isEmpty(htmlContent) || adInfo == null) {
            Log.w("NativeLandingPage", "ad invalid.");
            finish();
            return;
        }

        // Children are stacked in the order they are added, so the ad view goes first and lies
        // under the progress bar and back button.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addAdView(htmlContent, root);

        addProgressBar(root);
        addBackButton(root);

        setContentView(root);

        // Started only after the content view is set; it runs until nativeCanPlay calls
        // stopProgressAnimation.
        startProgressAnimation();
    }

    private void addProgressBar(FrameLayout root) {
        progressBar = new View(this);
        // The height is 2 dp converted to pixels, for example 6 px at density 3.
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (2 * getResources().getDisplayMetrics().density)
        );
        progressBar.setBackgroundColor(Color.GRAY);
        progressLp.gravity = Gravity.TOP;
        progressBar.setLayoutParams(progressLp);

        root.addView(progressBar);
    }

    private void addAdView(String htmlContent, FrameLayout root) {
        adView = new NativeAdExpressView(this);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        adView.loadData(htmlContent);
        adView.addBridge(new NativeAdBridge());
        root.addView(adView);
    }

    private void addBackButton(FrameLayout root) {
        ImageView back = new ImageView(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Size and margins scale with screen width; at 1080 px the button is 75 px square, with a
        // 43 px left margin and a 64 px top margin.
        int size = (int) (metrics.widthPixels * 0.07f);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(size, size);
        backParams.leftMargin = (int) (metrics.widthPixels * 0.04f);
        backParams.topMargin = (int) (metrics.widthPixels * 0.06f);
        back.setLayoutParams(backParams);
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Bitmap backImage = ResourceLoader.loadBitmap(this, "native_landing_page_back_img.png");
        // If the bitmap cannot be loaded, the platform close icon is used instead.
        if (backImage == null) {
            back.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            back.setImageBitmap(backImage);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(back);
    }

    /**
     * Static entry point; the extras it writes are the ones onCreate requires.
     */
    synchronized public static void open(Context context, String htmlContent, String adId) {
        Intent intent = new Intent(context, NativeAdLandingPageActivity.class);
        intent.putExtra("content_html", htmlContent);
        intent.putExtra("extra_parc", adId);
        context.startActivity(intent);
    }

    private void startProgressAnimation() {
        final int width = getResources().getDisplayMetrics().widthPixels;

        // The keyframes are evenly spaced in time: the bar rushes to 80% of the width, then crawls
        // to 90% and then 95%. With width 1080 the translation goes from -1080 to -54, so the bar
        // never fills the screen and stays at 95% if the page never reports it can play.
        progressAnimator = ValueAnimator.ofFloat(0, 0.8f * width, 0.9f * width, 0.95f * width);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.setDuration(3000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                progressBar.setTranslationX(value - width);
            }
        });
        progressAnimator.start();
    }

    /**
     * The bar is hidden even when the animation has already ended and is not running.
     */
    private void stopProgressAnimation() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * 落地页js桥接类
     */
    private class NativeAdBridge {
        /**
         * Only logs; the progress bar keeps showing.
         */
        @JavascriptInterface
        public void nativeLoadFail() {
            Logger.log("nativeLoadFail: ");
        }

        @JavascriptInterface
        public void nativeCanPlay() {
            // Bridge methods are called on a WebView background thread, so view work is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressAnimation();
                    adView.playWithoutCheck();
                }
            });
        }

        @JavascriptInterface
        public void nativeButtonClick() {
            NativeAdLandingPageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Download ads report their install tracking URLs only when downloadApp
                    // returns true; a failure shows a toast. Other ads open the market, and show a
                    // toast if that fails.
                    if (adInfo.isDownload()) {
                        if (AdActionUtils.downloadApp(NativeAdLandingPageActivity.this, adInfo.getAppUrl(), adInfo.getAppName(), adInfo.getDownloadMode())) {
                            AdEventReporter.report(NativeAdLandingPageActivity.this, adInfo.getInstallTrackingUrls(), null);
                        } else {
                            Toast.makeText(NativeAdLandingPageActivity.this, "Download app failed", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!AdActionUtils.openAppMarket(NativeAdLandingPageActivity.this, adInfo.getMarketUrl(), adInfo.getAppUrl())) {
                            Toast.makeText(NativeAdLandingPageActivity.this, "Open App Market failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }
}
