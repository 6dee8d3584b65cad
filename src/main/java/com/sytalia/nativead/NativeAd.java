/*
 * Drives one native ad from an AdResponse, either filling a publisher layout through
 * NativeAdRender or loading the ad's HTML into a NativeAdExpressView. Clicks and visibility
 * changes become tracking reports, app actions and NativeEventListener calls. renderAdView must
 * run first, because it registers the view with the tracker, binds the data and attaches the click
 * handlers. notifyImpressed and notifyDisappear start and pause video as the host reports
 * visibility, and the impression is reported once, unless destroy came first.
 */
package com.sytalia.nativead;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.sytalia.AdManager;
import com.sytalia.report.AdEventReporter;
import com.sytalia.util.AdActionUtils;
import com.sytalia.util.ResourceLoader;
import com.sytalia.entity.AdResponse;
import com.sytalia.listener.ItemActionListener;
import com.sytalia.presenter.NativeAdLandingPageActivity;

import java.lang.ref.WeakReference;

public class NativeAd {
    /**
     * Held weakly so the ad does not keep the view alive; it starts with a null referent, so get()
     * returns null until renderAdView stores a view.
     */
    private WeakReference<NativeAdExpressView> expressView;
    private NativeEventListener eventListener;

    private NativeAdTracker tracker;
    private final NativeAdRender render;

    /**
     * destroyed makes destroy run once and blocks impressions; impressed limits impression reports
     * to one; videoCompleted is set by the player's completion callback and after the express
     * view's play(), and once it is true notifyImpressed shows the main image instead of starting
     * video.
     */
    private boolean destroyed;
    private boolean impressed;
    private boolean videoCompleted;

    private AdResponse adData;
    private final AdManager urlHandler;
    private ItemActionListener expressListener;

    public NativeAd(AdResponse data, NativeAdRender render, NativeAdTracker tracker) {
        this.adData = data;
        this.tracker = tracker;
        this.urlHandler = AdManager.getInstance();
        this.expressView = new WeakReference<NativeAdExpressView>(null);

        // A null render is replaced by one with no binder and an error is logged, so the field is
        // never null.
        if (render != null) {
            this.render = render;
        } else {
            this.render = new NativeAdRender(null);
            Log.e("NativeAd", "native ads need to set up NativeAdRender to render the ad content.");
        }
    }

    public NativeAd(AdResponse data, NativeAdTracker tracker) {

        this.adData = data;
        this.tracker = tracker;
        this.render = new NativeAdRender(null);
        this.expressView = new WeakReference<NativeAdExpressView>(null);
        this.urlHandler = AdManager.getInstance();

        // Maps the express view's bridge events: a video tap opens the landing page, a button tap
        // runs the install action and a cover tap runs the plain ad click; the prepared event does
        // nothing.
        expressListener = new ItemActionListener() {
            @Override
            public void onPrepared() {

            }

            @Override
            public void onVideoClick(View v) {
                handleLandingClick(expressView.get());
            }

            @Override
            public void onButtonClick(View v) {
                handleInstallClick(expressView.get());
            }

            @Override
            public void onCoverImageClick(View v) {
                handleAdClick(v);
            }
        };
    }

    public View createAdView(Context context, ViewGroup parent) {
        return render.createView(context, parent);
    }

    public void destroy() {
        if (destroyed) {
            return;
        }

        tracker.release();
        destroyed = true;
    }

    public ViewBinder.NativeViewHolder getNativeViewHolder(View adView) {
        return render.getViewHolder(adView);
    }

    /**
     * Reads the volume field when the player becomes prepared, so a setVolume call made before
     * then takes effect; the default of 0 starts the video muted.
     */
    private MediaPlayer.OnPreparedListener createPreparedListener() {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.setVolume(volume, volume);
            }
        };
    }

    private MediaPlayer.OnCompletionListener createCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoCompleted = true;
            }
        };
    }

    /**
     * Width-to-height ratio of the ad.
     */
    public double getRatios() {
        return adData.getWidthHeightRatio();
    }

    /**
     * Swaps back to the main image only for a view bound by the render whose video is playing and
     * can be paused; a view that was never bound has no cached holder and is ignored.
     */
    public void notifyDisappear(View adView) {
        ViewBinder.NativeViewHolder viewHolder = render.getViewHolder(adView);
        if (viewHolder != null && viewHolder.videoView != null) {
            if (viewHolder.videoView.isPlaying()) {
                if (viewHolder.videoView.canPause()) {
                    ResourceLoader.setVisibility(viewHolder.videoView, View.GONE);
                    viewHolder.videoView.pause();
                    ResourceLoader.setVisibility(viewHolder.mainImageView, View.VISIBLE);
                }
            }
        }
    }

    private float volume = 0.f;
    public void notifyImpressed(View adView) {
        // Plays the express view's script video once, after its page reports it can play; setting
        // videoCompleted afterward stops later calls from replaying it.
        NativeAdExpressView adExpressView = expressView.get();
        if (adExpressView != null && adExpressView.canPlay() && !videoCompleted) {
            adExpressView.play();
            videoCompleted = true;
        }

        ViewBinder.NativeViewHolder viewHolder = render.getViewHolder(adView);
        // Layout path, which runs only when the holder has a video view and the ad has a video
        // URL.
        if (viewHolder != null && viewHolder.videoView != null && !TextUtils.isEmpty(adData.getVideoUrl())) {
            if (videoCompleted) {
                ResourceLoader.setVisibility(viewHolder.videoView, View.GONE);
                ResourceLoader.setVisibility(viewHolder.mainImageView, View.VISIBLE);
            } else if (!viewHolder.videoView.isPlaying()) {
                ResourceLoader.setVisibility(viewHolder.videoView, View.VISIBLE);
                // Shows and starts the video, then attaches the prepare, error and completion
                // listeners; on a player error the video is hidden, the image comes back and the
                // error listener removes itself, and returning true marks the error as handled.
                viewHolder.videoView.start();
                viewHolder.videoView.setOnPreparedListener(createPreparedListener());
                viewHolder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ResourceLoader.setVisibility(viewHolder.videoView, View.GONE);
                        ResourceLoader.setVisibility(viewHolder.mainImageView, View.VISIBLE);
                        viewHolder.videoView.setOnErrorListener(null);
                        return true;
                    }
                });
                viewHolder.videoView.setOnCompletionListener(createCompletionListener());
                ResourceLoader.setVisibility(viewHolder.mainImageView, View.GONE);

            }
        }
        // already impressed || already destroyed
        if (impressed || destroyed) return;

        // The listener hears of the impression before the flag is set and the impression trackers
        // are sent with the ad view's context.
        if (eventListener != null) {
            eventListener.onAdImpressed(adView);
        }
        impressed = true;
        AdEventReporter.report(adView.getContext(), adData.getImpressionTrackers(), null);

    }

    /**
     * A direct-download ad downloads the package and reports download trackers on success; any
     * other ad opens the app store page. A failure only shows a short toast, and click trackers
     * are left to the callers.
     */
    private void startDownloadOrOpen(Context context) {
        String errMsg = null;

        if (adData.isDirectDownload()) {
            boolean handled = AdActionUtils.downloadApp(context,
                    adData.getPackageName(),
                    adData.getDownloadUrl(),
                    adData.getAppName());
            if (handled) {
                AdEventReporter.report(context, adData.getDownloadTrackers(), null);
            } else {
                errMsg = "Download app failed";
            }

        } else {
            boolean handled = AdActionUtils.openAppMarket(context,
                    adData.getAppStoreUrl(),
                    adData.getPackageName());
            if (!handled) {
                errMsg = "Open App Market failed";
            }
        }


        if (errMsg != null) {
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles landing-style clicks (layout video taps and express video taps): reports click
     * trackers, then opens the landing page with the deep link, or falls back to download or store
     * when there is no landing URL.
     */
    private void handleLandingClick(View container) {
        Context context = container.getContext();
        AdEventReporter.report(context, adData.getClickTrackers(), null);
        String landingUrl = adData.getLandingPageUrl();
        if (TextUtils.isEmpty(landingUrl)) {
            startDownloadOrOpen(context);
        } else {
            NativeAdLandingPageActivity.open(context, landingUrl, adData.getDeepLink());
        }
        if (eventListener != null) {
            eventListener.onAdClicked(container);
        }
    }


    /**
     * An express view gets the ratio, the HTML and the bridge listener; any other view is bound by
     * the render, and every part of it gets click handlers.
     */
    public void renderAdView(View view) {
        this.tracker.track(view);
        if (view instanceof NativeAdExpressView) {
            NativeAdExpressView expressView = (NativeAdExpressView) view;
            this.expressView = new WeakReference<NativeAdExpressView>(expressView);
            expressView.setWidthHeightRatio(adData.getWidthHeightRatio().floatValue());
            expressView.loadData(adData.getHtml());
            expressView.setNativeItemActionListener(expressListener);
        } else {
            Button actionView = this.render.bindAd(view, this.adData);
            bindClickListeners(view,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleAdClick(view);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleLandingClick(view);
                        }
                    });
            // Set after bindClickListeners has already given the button the default ad click, so
            // the install handler replaces it.
            if (actionView != null) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleInstallClick(view);
                    }
                });

            }
        }

    }

    /**
     * Reports action-button trackers, then opens the deep link if AdManager can handle it, and
     * otherwise falls back to download or store.
     */
    private void handleInstallClick(View view) {
        Context context = view.getContext();

        AdEventReporter.report(context, adData.getActionButtonTrackers(), null);

        String deepLink = adData.getDeepLink();
        if (urlHandler.canOpenDeepLink(deepLink)) {
            urlHandler.openDeepLink(deepLink, null);
        } else {
            startDownloadOrOpen(context);
        }
        if (eventListener != null) {
            eventListener.onAdClicked(view);
        }
    }

    /**
     * Plain click: click trackers and the download or store action, never the landing page.
     */
    private void handleAdClick(View view) {
        Context context = view.getContext();
        AdEventReporter.report(context, adData.getClickTrackers(), null);
        startDownloadOrOpen(context);
        if (eventListener != null) {
            eventListener.onAdClicked(view);
        }
    }

    /**
     * Recurses through the whole view tree. A VideoView calls the touch listener on finger-up and
     * returns false, so the touch is not consumed; every other view is made clickable with the
     * default listener.
     */
    private void bindClickListeners(View container, final View.OnClickListener defaultListener, final View.OnClickListener touchListener) {
        if (container instanceof VideoView) {
            // a VideoView gets a touch listener that fires on ACTION_UP instead of a click listener
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        touchListener.onClick(view);
                    }
                    return false;
                }
            });

        } else {
            container.setClickable(true);
            container.setOnClickListener(defaultListener);
        }

        if (container instanceof ViewGroup) {
            ViewGroup containerGroup = (ViewGroup) container;
            int childCount = containerGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                bindClickListeners(containerGroup.getChildAt(i), defaultListener, touchListener);
            }
        }
    }

    public void setNativeEventListener(NativeEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Clamps to 0..1: for example, 1.5 becomes 1 and -0.2 becomes 0, and the value is applied to
     * both channels when the player is prepared.
     */
    public void setVolume(float volume) {
        if (volume < 0.f) {
            this.volume = 0;
        } else if (volume > 1.f) {
            this.volume = 1;
        } else {
            this.volume = volume;
        }
    }
}
