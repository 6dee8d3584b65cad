/*
 * Runs a full-screen load in three steps. load or previewAds builds a request URL, request sends
 * it through the shared queue, and downloadMaterials fetches the ad's files on one background
 * thread; back on the main thread, it files the ad in AdCacheManager under a fresh tag recorded in
 * readyTags. show takes that tag, registers the caller's listener with AdEventManager under it,
 * and launches AtmosplayAdActivity. The placement's last load listener and ad type are remembered
 * so that autoLoad can repeat a load, and FloatAdManager shares readyTags through takeReadyTag.
 */
package com.sytalia;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sytalia.constants.BusinessConstants;
import com.sytalia.constants.StatusCode;
import com.sytalia.core.init.AdInitializer;
import com.sytalia.core.params.AdRequestBuilder;
import com.sytalia.entity.AdCacheManager;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdTracker;
import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.network.AdSdkFacade;
import com.sytalia.network.RequestError;
import com.sytalia.network.Response;
import com.sytalia.network.request.AdRequest;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.util.FileCacheManager;
import com.sytalia.utils.AdActionUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and shows the full-screen ads, interstitial and reward video: the request, the materials
 * downloaded, the ad kept in AdCacheManager under a tag, and the screen that shows it.
 */
public class AdManager {
    private static AdManager instance;
    private final Context context;
    private final String appId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService materials = Executors.newSingleThreadExecutor();
    private final Map<String, String> readyTags = new HashMap<>();
    private final Map<String, AdType> adTypes = new HashMap<>();
    private final Map<String, AtmosplayAdLoadListener> loadListeners = new HashMap<>();
    private String channelId;
    private boolean interstitialAutoLoad;
    private boolean rewardVideoAutoLoad;

    private AdManager(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        AdInitializer.init(context);
    }

    /** The one manager of this application. */
    public static synchronized AdManager getInstance(Context context, String appId) {
        // A context of another application replaces the manager; for the same application the
        // first manager, with its first app id, is returned, and the appId given here is ignored.
        if (instance == null || instance.context.getApplicationContext() != context.getApplicationContext()) {
            instance = new AdManager(context, appId);
        }
        return instance;
    }

    public void loadAd(String placementId, AtmosplayAdLoadListener listener, String requestSource, AdType adType) {
        load(placementId, listener, requestSource, adType, channelId);
    }

    /** Loads the next ad of the placement; FloatAdManager loads through here with its own channel id. */
    void load(String placementId, AtmosplayAdLoadListener listener, String requestSource, AdType adType, String channelId) {
        // The permission check runs on every load, so a setting changed later applies to the next
        // load.
        if (SytaLiaSettings.isCheckPermission) {
            AdActionUtils.requestPermissions(context);
        }
        // These are stored before the request goes out so that autoLoad can repeat this load; a
        // later load of the same placement replaces them.
        loadListeners.put(placementId, listener);
        adTypes.put(placementId, adType);
        String url = AdSdkFacade.buildRequestUrl(new AdRequestBuilder(context, appId, placementId)
                .setAdType(adType).setRequestSource(requestSource).setChannelId(channelId).build());
        request(placementId, url, listener);
    }

    /** Loads the one ad that the JSON names by its src_id, ready to show on its placement_id. */
    public void previewAds(JSONObject adInfo, AtmosplayAdLoadListener listener) {
        String srcId = adInfo.optString("src_id");
        // placement_id falls back to src_id, so the preview becomes ready under the source id when
        // the JSON names no placement. No ad type is stored here, so unless the placement was also
        // loaded through load, show does not auto-load after a preview.
        String placementId = adInfo.optString("placement_id", srcId);
        // A missing or empty src_id leaves the URL empty, which request turns into
        // REQUEST_PARAMS_ERROR without any network call.
        String url = TextUtils.isEmpty(srcId) ? "" : BusinessConstants.HOST_SRC_ID() + "?src_id=" + Uri.encode(srcId);
        request(placementId, url, listener);
    }

    private void request(final String placementId, String url, final AtmosplayAdLoadListener listener) {
        if (TextUtils.isEmpty(url)) {
            fail(listener, StatusCode.REQUEST_PARAMS_ERROR);
            return;
        }
        AdRequest request = new AdRequest(url, new Response.Listener<AdResponse>() {
            @Override
            public void onResponse(AdResponse response) {
                // A successful response does not yet make the ad ready; that waits until its files
                // are on disk.
                downloadMaterials(placementId, response, listener);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(RequestError error) {
                fail(listener, error.statusCode);
            }
        });
        AdSdkFacade.getRequestQueue(context).add(request);
    }

    private void downloadMaterials(final String placementId, final AdResponse ad, final AtmosplayAdLoadListener listener) {
        final FileCacheManager cache = FileCacheManager.getInstance(context.getFilesDir().getPath());
        materials.execute(new Runnable() {
            @Override
            public void run() {
                StatusCode failure = null;
                // The catch order matters: FileSystemException is a subclass of IOException, so
                // with IOException caught first, a storage problem would report
                // AD_MATERIALS_ERROR.
                try {
                    ad.setLocalPath(cache.download(ad.getUrl()));
                    // The landing page is fetched only when the ad has one, and a failure there
                    // fails the whole load even though the main material arrived.
                    if (!TextUtils.isEmpty(ad.getLandingPageUrl())) {
                        ad.setLocalLandingPagePath(cache.download(ad.getLandingPageUrl()));
                    }
                } catch (FileSystemException e) {
                    failure = StatusCode.REQUIRE_STORAGE_PERMISSION;
                } catch (IOException e) {
                    failure = StatusCode.AD_MATERIALS_ERROR;
                }
                final StatusCode code = failure;
                // The result is posted to the main thread, so the listener and readyTags are
                // updated there rather than on the download thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code != null) {
                            fail(listener, code);
                            return;
                        }
                        // Each load gets a new tag; putting it under the placement replaces any
                        // earlier ready tag, so two loads before a show leave only the later ad
                        // ready.
                        String tag = AdTracker.createId(placementId);
                        AdCacheManager.getInstance().putAdResponse(tag, ad);
                        readyTags.put(placementId, tag);
                        if (listener != null) {
                            listener.onLoadFinished();
                        }
                    }
                });
            }
        });
    }

    private static void fail(AtmosplayAdLoadListener listener, StatusCode code) {
        if (listener != null) {
            listener.onLoadFailed(code.code, code.toString());
        }
    }

    public boolean isReady(String placementId) {
        return readyTags.containsKey(placementId);
    }

    /** The tag of the placement's ready ad, which is then no longer ready; null where none is. */
    String takeReadyTag(String placementId) {
        // Removing the tag makes each loaded ad showable once: a second show without a new load
        // gets AD_NOT_READY.
        return readyTags.remove(placementId);
    }

    /** Loads the placement's next ad with request source "sdk", for the listener of its last load. */
    void autoLoad(String placementId, String channelId) {
        load(placementId, loadListeners.get(placementId), "sdk", adTypes.get(placementId), channelId);
    }

    public void show(String placementId, AtmosplayAdListener listener) {
        String tag = takeReadyTag(placementId);
        if (tag == null) {
            if (listener != null) {
                listener.onAdsError(StatusCode.AD_NOT_READY.code, StatusCode.AD_NOT_READY.toString());
            }
            return;
        }
        // The listener is registered before the screen launches, so the screen's first event
        // already finds it.
        AdEventManager.getInstance().register(tag, placementId, listener);
        AtmosplayAdActivity.launch(context, tag);
        AdType adType = adTypes.get(placementId);
        // The next ad is requested right after the launch, with the manager's channel id, only
        // when auto-load is on for this placement's type; a placement with no stored type does not
        // auto-load.
        if ((adType == AdType.INTERSTITIAL && interstitialAutoLoad) || (adType == AdType.REWARD_VIDEO && rewardVideoAutoLoad)) {
            autoLoad(placementId, channelId);
        }
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setInterstitialAutoLoad(boolean enable) {
        interstitialAutoLoad = enable;
    }

    public void setRewardVideoAutoLoad(boolean enable) {
        rewardVideoAutoLoad = enable;
    }
}
