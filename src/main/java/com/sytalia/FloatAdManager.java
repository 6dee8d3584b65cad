/*
 * Wraps AdManager for the float ad: loads go through AdManager.load with this manager's own
 * channel id, and show takes the placement's ready tag from the same readyTags that AdManager.show
 * uses. show replaces any previous view with a new AtmosFloatAdView built from the cached ad. Only
 * when that view reports itself prepared is it added to the activity, at the point and width read
 * from the fields at that moment, so setPointAndWidth called between show and prepared still takes
 * effect.
 */
package com.sytalia;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdCacheManager;
import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.FloatAdListener;
import com.sytalia.listener.MultiFloatAdListener;
import com.sytalia.presenter.widget.AtmosFloatAdView;

/**
 * The float ad: loads through AdManager, and shows the ad's AtmosFloatAdView in an activity at a
 * point and width, with the height that the ad's ratio gives.
 */
public class FloatAdManager {
    private static FloatAdManager instance;
    private final AdManager adManager;
    private AtmosFloatAdView floatAdView;
    private String channelId;
    private boolean autoLoad;
    private int pointX;
    private int pointY;
    private int width;

    private FloatAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    public static synchronized FloatAdManager getInstance(Context context, String appId) {
        AdManager adManager = AdManager.getInstance(context, appId);
        // A new AdManager, which a context of another application brings, also gets a new
        // FloatAdManager, so the two always work on the same AdManager.
        if (instance == null || instance.adManager != adManager) {
            instance = new FloatAdManager(adManager);
        }
        return instance;
    }

    public void loadAd(String placementId, AtmosplayAdLoadListener listener, String requestSource, AdType adType) {
        adManager.load(placementId, listener, requestSource, adType, channelId);
    }

    public boolean isReady(String placementId) {
        return adManager.isReady(placementId);
    }

    public void setPointAndWidth(int x, int y, int width) {
        this.pointX = x;
        this.pointY = y;
        this.width = width;
    }

    public void show(final Activity activity, String placementId, final FloatAdListener listener) {
        String tag = adManager.takeReadyTag(placementId);
        if (tag == null) {
            if (listener != null) {
                listener.onFloatAdError(StatusCode.AD_NOT_READY.code, StatusCode.AD_NOT_READY.toString());
            }
            return;
        }
        // The previous float view is destroyed only after a ready ad is found, so a failed show
        // leaves the one on screen in place.
        destroy();
        floatAdView = new AtmosFloatAdView(activity, AdCacheManager.getInstance().getAdResponse(tag), width, new MultiFloatAdListener() {
            @Override
            public void onPrepared(AtmosFloatAdView ad) {
                addAt(activity, ad, pointX, pointY, width);
                if (listener != null) {
                    listener.onFloatAdStartPlaying();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onFloatAdClicked();
                }
            }
        });
        // Auto-load repeats the placement's last load through AdManager with this manager's
        // channel id.
        if (autoLoad) {
            adManager.autoLoad(placementId, channelId);
        }
    }

    private static void addAt(Activity activity, AtmosFloatAdView view, int x, int y, int width) {
        // The height keeps the ad's ratio: width 300 and a ratio of 2 give height 150, and the int
        // cast drops any fraction.
        int height = (int) (width / view.getRatio());
        view.removeViewForParent();
        view.refreshWebViewSize(width, height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
        activity.addContentView(view, layoutParams);
    }

    public void hide() {
        if (floatAdView == null) return;
        // hide and showAgain only change visibility and the hidden flag; the view stays attached
        // and keeps its place.
        floatAdView.setVisibility(View.GONE);
        floatAdView.setHasHidden(true);
        floatAdView.requestLayout();
    }

    public void showAgain() {
        if (floatAdView == null) return;
        floatAdView.setVisibility(View.VISIBLE);
        floatAdView.setHasHidden(false);
        floatAdView.requestLayout();
    }

    public void updatePointAndWidth(Activity activity, int x, int y, int width) {
        // The new values are kept even when nothing is shown, so the next show uses them; a view
        // already shown is re-added at once.
        setPointAndWidth(x, y, width);
        if (floatAdView != null && floatAdView.hasShown()) {
            addAt(activity, floatAdView, x, y, width);
        }
    }

    public boolean hasShown() {
        return floatAdView != null && floatAdView.hasShown();
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void destroy() {
        // After destroy, hide and showAgain do nothing and hasShown reports false until the next
        // show.
        if (floatAdView != null) {
            floatAdView.destroy();
            floatAdView = null;
        }
    }
}
