/*
 * Shows a floating ad inside an activity for one placement and keeps replacing it with newer ads.
 * The constructor starts a "user" request. requestAd registers an AdTracker in the shared AdCache
 * and queues a network request. A successful response goes to prepareMaterials, which downloads
 * the materials off the main thread. On success it builds a new AtmosWindowAdView and parks the
 * current view in lastWindowAdView. show adds the ready view to the activity at the configured
 * point and width. Two seconds later the timeout handler issues an "sdk" request, so a new ad is
 * fetched after each show, and failures retry through that same handler.
 */
package com.sytalia;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.core.init.AdInitializer;
import com.sytalia.core.params.AdRequestBuilder;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdTracker;
import com.sytalia.entity.AdType;
import com.sytalia.listener.MultiWindowAdListener;
import com.sytalia.listener.WindowAdListener;
import com.sytalia.network.AdSdkFacade;
import com.sytalia.network.RequestError;
import com.sytalia.network.RequestQueue;
import com.sytalia.network.Response;
import com.sytalia.network.request.AdRequest;
import com.sytalia.presenter.widget.AtmosWindowAdView;
import com.sytalia.report.AdEventReporter;
import com.sytalia.util.FileCacheManager;
import com.sytalia.util.MaterialDownloadTask;
import com.sytalia.utils.AdActionUtils;
import com.sytalia.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

public class AtmosplayWindowAd {
    /**
     * Passed to every request builder; it stays null unless setChannelId runs before a request is
     * built.
     */
    private String channelId;
    /**
     * width, pointX and pointY all start at 0. With a width of 0, showAd computes a height of 0,
     * so setPointAndWidth should run before show.
     */
    private int width;
    private int pointX;
    private int pointY;
    private RequestQueue requestQueue;
    private String appId;
    private String placementId;
    private WindowAdListener windowAdListener;
    private Activity activity;
    /**
     * A weak reference, so get() can return null once the context is collected. That null then
     * reaches the request builder and the view constructor.
     */
    private WeakReference<Context> contextRef;
    private AtmosWindowAdView windowAdView;
    /**
     * The previously prepared or shown view, kept while a newer one takes over. hasShown,
     * hiddenWindowAd, showAgainAfterHiding and updatePointAndWidth all act on it before
     * windowAdView.
     */
    private AtmosWindowAdView lastWindowAdView;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single main-thread handler whose message 0 triggers an "sdk" request. Post-show refreshes
     * and both retry paths share it, so scheduling one replaces any pending one.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                requestAd("sdk");
        }
    };

    /**
     * The request queue, cache cleanup and initializer are set up before loadAd, because loadAd
     * sends a request at once. Its callbacks reach whatever listener is set by the time they
     * arrive.
     */
    public AtmosplayWindowAd(Context context, String appId, String placementId) {
        this.contextRef = new WeakReference<>(context);
        this.appId = appId;
        this.placementId = placementId;
        this.requestQueue = AdSdkFacade.getRequestQueue(context.getApplicationContext());
        FileCacheManager.getInstance(context.getFilesDir().getPath()).cleanUp();
        AdInitializer.init(context);
        loadAd();
    }

    private void loadAd() {
        requestAd("user");
    }

    /**
     * The checks run in order, and only the first failing one is logged. isRequest is true from
     * show and false when a finished ad hands over to a waiting one. In that handover the
     * still-shown lastWindowAdView must not block the swap.
     */
    private void showAd(Activity activity, boolean isRequest) {
        this.activity = activity;
        AdTracker adTracker = AdCache.getInstance().getReadyAd(placementId);
        if (adTracker == null) {
            Logger.info("AtmosplayWindowAd", "show error not cached.");
        } else if (windowAdView == null) {
            Logger.info("AtmosplayWindowAd", "show error WindowVideo is null.");
        } else if (windowAdView.hasShown()) {
            Logger.info("AtmosplayWindowAd", "show error WindowVideo has show.");
        } else if (isRequest && windowAdView != null && lastWindowAdView != null && lastWindowAdView.hasShown()) {
            Logger.info("AtmosplayWindowAd", "show error lastWindowVideo has show.");
        } else {
            // Height keeps the creative's aspect ratio at the configured width, for example width
            // 300 with an ad of 640x360 gives 300*360/640 = 168. This is integer math, and a zero
            // ad width would divide by zero.
            int height = width * adTracker.getAdData().getAdHeight() / adTracker.getAdData().getAdWidth();
            // Detaching from any previous parent first keeps addContentView from adding a view
            // that already has a parent.
            windowAdView.removeViewForParent();
            adTracker.setState(21);
            windowAdView.refreshWebViewSize(width, height);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = pointX;
            layoutParams.topMargin = pointY;
            windowAdView.setLayoutParams(layoutParams);
            activity.addContentView(windowAdView, layoutParams);
            windowAdView.startAd();
            // The old view is removed 300 ms later, so the new one is already started when it
            // disappears. The inner null check covers destroy clearing the field during that
            // delay.
            if (lastWindowAdView != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lastWindowAdView != null) {
                            lastWindowAdView.setVisibility(View.GONE);
                            lastWindowAdView.destroy();
                            lastWindowAdView = null;
                        }
                    }
                }, 300);
            }
            // Two seconds after a show, an "sdk" request fetches the next ad.
            scheduleTimeout(2000);
        }
    }

    /**
     * result[1] is the download state that picks the branch, and result[2] is reported as
     * download_state. The report goes out whatever the outcome.
     */
    private void prepareMaterials(final AdTracker adTracker) {
        new MaterialDownloadTask() {
            @Override
            protected void onPostExecute(Object o) {
                handleResult((String[]) o);
            }

            protected void handleResult(String[] result) {
                super.onPostExecute(result);
                String state = result[1];
                HashMap<String, String> params = new HashMap<>(1);
                params.put("download_state", result[2]);
                AdEventReporter.report(null, adTracker.getAdData().getDownloadReportUrls(), params);
                Logger.debug("AtmosplayWindowAd", "onPostExecute: " + Arrays.toString(result));
                // Only "to" counts as a finished download. Any other state schedules a retry using
                // the material retry interval, then maps "tsf" to a storage-permission failure,
                // "tte" or "tne" to a network failure, and everything else to UNKNOWN.
                if (TextUtils.equals(state, "to")) {
                    adTracker.setState(17);
                    if (windowAdView != null) {
                        // the ad currently on screen gets replaced by the new one
                        AdTracker copy = AdCache.getInstance().getPreviousAd(AtmosplayWindowAd.this.placementId);
                        if (copy != null) {
                            copy.setState(19);
                            AdCache.getInstance().removeAd(copy.getId());
                        }
                        // The current view becomes the previous one before createWindowAdView
                        // overwrites windowAdView, so it can still be shown or cleaned up.
                        lastWindowAdView = windowAdView;
                    }
                    createWindowAdView();
                } else {
                    scheduleRetryAfterSuccess(adTracker);
                    if (TextUtils.equals(state, "tsf")) {
                        if (windowAdListener == null) return;
                        windowAdListener.onWindowAdPreparedFailed(StatusCode.REQUIRE_STORAGE_PERMISSION.code,
                                StatusCode.REQUIRE_STORAGE_PERMISSION.toString());
                    } else if (TextUtils.equals(state, "tte") || TextUtils.equals(state, "tne")) {
                        if (windowAdListener == null) return;
                        windowAdListener.onWindowAdPreparedFailed(StatusCode.NETWORK_ERROR.code,
                                StatusCode.NETWORK_ERROR.toString());
                    } else {
                        if (windowAdListener == null) return;
                        windowAdListener.onWindowAdPreparedFailed(StatusCode.UNKNOWN.code,
                                StatusCode.UNKNOWN.toString());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adTracker);
    }

    /**
     * A "user" request with a view already built reports prepared at once and makes no network
     * call. An "sdk" request always fetches a fresh ad.
     */
    private void requestAd(String requestType) {
        Context context = contextRef.get();
        if (SytaLiaSettings.isCheckPermission) {
            AdActionUtils.requestPermissions(context);
        }
        if (windowAdView != null && requestType.equals("user")) {
            if (windowAdListener != null) windowAdListener.onWindowAdPrepared();
        } else {
            AdRequestBuilder builder =
                    new AdRequestBuilder(context, appId, placementId)
                    .setAdType(AdType.WINDOWAD).setRequestSource(requestType)
                    .setChannelId(channelId);
            String url = AdSdkFacade.buildRequestUrl(builder.build());
            // An empty URL reports REQUEST_PARAMS_ERROR and queues no request.
            if (TextUtils.isEmpty(url)) {
                if (windowAdListener != null)
                    windowAdListener.onWindowAdPreparedFailed(StatusCode.REQUEST_PARAMS_ERROR.code,
                            StatusCode.REQUEST_PARAMS_ERROR.toString());
                return;
            }
            // The tracker goes into the cache before the request is sent, so getLatestAd in
            // createWindowAdView finds it after the materials arrive.
            final AdTracker adTracker =
                    new AdTracker(AdTracker.createId(placementId),
                            AdType.WINDOWAD);
            AdCache.getInstance().addAd(adTracker);
            adTracker.setState(16);
            AdRequest request = new AdRequest(url, new Response.Listener<AdResponse>() {
                @Override
                public void onResponse(AdResponse response) {
                    adTracker.setResponse(response);
                    prepareMaterials(adTracker);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(RequestError error) {
                    if (windowAdListener != null)
                        windowAdListener.onWindowAdPreparedFailed(error.statusCode.code,
                                error.statusCode.toString());
                    // A failed request drops its tracker from the cache and schedules the next
                    // attempt using the request retry interval.
                    AdCache.getInstance().removeAd(adTracker.getId());
                    scheduleRetryAfterFailure(adTracker);
                }
            });
            // The tag lets destroy cancel every request this instance queued with cancelAll(this).
            request.setTag(this);
            requestQueue.add(request);
        }
    }

    /**
     * Builds a view from the newest cached ad for this placement and replaces windowAdView. If
     * nothing usable is cached, it reports AD_MATERIALS_ERROR and the old view stays.
     */
    private void createWindowAdView() {
        final AdTracker adTracker = AdCache.getInstance().getLatestAd(placementId);
        if (adTracker == null || adTracker.getAdData() == null || adTracker.getAdData().getAdContent() == null) {
            Logger.info("AtmosplayWindowAd", "create WindowAdView error not ad cached.");
            if (windowAdListener != null)
                windowAdListener.onWindowAdPreparedFailed(StatusCode.AD_MATERIALS_ERROR.code,
                        StatusCode.AD_MATERIALS_ERROR.toString());
        } else {
            Logger.info("AtmosplayWindowAd", "create WindowAdView width:" + width);
            Context context = contextRef.get();
            windowAdView = new AtmosWindowAdView(context, adTracker.getAdData().getAdContent(), new MultiWindowAdListener() {
                @Override
                public void onPrepared(AtmosWindowAdView atmosWindowAdView) {
                    // The tracker is marked 20 and the app is told the ad is prepared only when
                    // the view reports it is ready, not when the download completes.
                    adTracker.setState(20);
                    if (windowAdListener != null) windowAdListener.onWindowAdPrepared();
                }

                @Override
                public void onPreparedFailed(int code, String errorMsg) {
                    if (windowAdListener != null) windowAdListener.onWindowAdPreparedFailed(code, errorMsg);
                }

                @Override
                public void onVideoStart(boolean isReplay) {
                    // Start and finish callbacks are forwarded only for the first play.
                    if (windowAdListener != null && !isReplay) windowAdListener.onWindowAdStart();
                }

                @Override
                public void onVideoFinished(boolean isReplay) {
                    if (windowAdListener != null && !isReplay) windowAdListener.onWindowAdFinished();
                    // a newer ad is waiting to take this one's place
                    if (adTracker.getState() == 19) {
                        // Uses the activity saved by the last showAd call; it is null if show was
                        // never called.
                        showAd(activity, false);
                    }
                }

                @Override
                public void onClicked() {
                    if (windowAdListener != null) windowAdListener.onWindowAdClicked();
                }
            });
        }
    }

    /**
     * Clearing first means at most one pending request. For example, a pending 30 s retry is
     * cancelled when a show reschedules for 2000 ms.
     */
    private void scheduleTimeout(long delayTime) {
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendEmptyMessageDelayed(0, delayTime);
    }

    private void scheduleRetryAfterSuccess(final AdTracker adTracker) {
        // The interval is in seconds. For example, 30 becomes a 30000 ms delay.
        scheduleTimeout(adTracker.getAdData().getMaterialRetryInterval() * 1000);
    }

    private void scheduleRetryAfterFailure(final AdTracker adTracker) {
        scheduleTimeout(adTracker.getAdData().getRequestRetryInterval() * 1000);
    }

    /**
     * Pending timeouts are cleared and queued requests cancelled before the views are destroyed,
     * so no late callback sets up a new view after teardown.
     */
    public void destroy() {
        timeoutHandler.removeCallbacksAndMessages(null);
        // Only this placement's entries leave the shared AdCache.
        AdCache.getInstance().clear(placementId);
        requestQueue.cancelAll(this);
        if (windowAdView != null) {
            windowAdView.destroy();
            windowAdView = null;
        }
        if (lastWindowAdView != null) {
            lastWindowAdView.destroy();
            lastWindowAdView = null;
        }
    }

    /**
     * While a previous view exists, only its state is reported, even if windowAdView is the one on
     * screen.
     */
    public boolean hasShown() {
        if (lastWindowAdView != null) return lastWindowAdView.hasShown();
        if (windowAdView != null) return windowAdView.hasShown();
        return false;
    }

    /**
     * Hides and mutes only one view: the previous one when present, otherwise the current one.
     * Nothing happens when neither exists.
     */
    public void hiddenWindowAd() {
        if (lastWindowAdView != null) {
            lastWindowAdView.pauseVideoAudio();
            lastWindowAdView.setVisibility(View.GONE);
            lastWindowAdView.setHasHidden(true);
            lastWindowAdView.requestLayout();
        } else {
            if (windowAdView == null) return;
            windowAdView.pauseVideoAudio();
            windowAdView.setVisibility(View.GONE);
            windowAdView.setHasHidden(true);
            windowAdView.requestLayout();
        }
    }

    /**
     * True as soon as a view object exists, before its onPrepared callback has fired.
     */
    public boolean isReady() {
        return windowAdView != null;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Only stores the values, which the next showAd uses. updatePointAndWidth applies them to a
     * view already on screen.
     */
    public void setPointAndWidth(int pointX, int pointY, int windowAdWidth) {
        this.width = windowAdWidth;
        this.pointX = pointX;
        this.pointY = pointY;
    }

    public void setWindowAdListener(WindowAdListener windowAdListener) {
        this.windowAdListener = windowAdListener;
    }

    public void show(Activity activity) {
        showAd(activity, true);
    }

    /**
     * The reverse of hiddenWindowAd, acting on the same view that it would pick.
     */
    public void showAgainAfterHiding() {
        if (lastWindowAdView != null) {
            lastWindowAdView.setVisibility(View.VISIBLE);
            lastWindowAdView.setHasHidden(false);
            lastWindowAdView.resumeVideoAudio();
            lastWindowAdView.requestLayout();
        } else {
            if (windowAdView == null) return;
            windowAdView.setVisibility(View.VISIBLE);
            windowAdView.setHasHidden(false);
            windowAdView.resumeVideoAudio();
            windowAdView.requestLayout();
        }
    }

    /**
     * Height keeps the on-screen view's current ratio. For example, a 300x168 view given width 600
     * becomes 600*168/300 = 336. A view that has not been shown is not moved, and a laid-out width
     * of 0 would divide by zero.
     */
    public void updatePointAndWidth(Activity activity, int pointX, int pointY, int width) {
        this.width = width;
        this.pointX = pointX;
        this.pointY = pointY;
        if (lastWindowAdView != null && lastWindowAdView.hasShown()) {
            int height = width * lastWindowAdView.getHeight() / lastWindowAdView.getWidth();
            lastWindowAdView.removeViewForParent();
            lastWindowAdView.refreshWebViewSize(width, height);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = pointX;
            layoutParams.topMargin = pointY;
            lastWindowAdView.setLayoutParams(layoutParams);
            activity.addContentView(lastWindowAdView, layoutParams);
        } else if (windowAdView != null && windowAdView.hasShown()) {
            int height = width * windowAdView.getHeight() / windowAdView.getWidth();
            windowAdView.removeViewForParent();
            windowAdView.refreshWebViewSize(width, height);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = pointX;
            layoutParams.topMargin = pointY;
            windowAdView.setLayoutParams(layoutParams);
            activity.addContentView(windowAdView, layoutParams);
        }
    }
}
