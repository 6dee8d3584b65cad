/*
 * Loads banner ads and keeps them refreshed, with every load run on the main looper through a
 * handler. loadAd posts message 0, requestAd builds a request URL and queues it, and a successful
 * response creates a new AtmosBannerView that replaces the old one once it is prepared. The
 * LoadScheduler refresh interval drives the cycle: when it is positive, a failure or an exposure
 * of the new banner schedules the next load after it. destroy stops the cycle and cancels requests
 * tagged with this instance.
 */
package com.sytalia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.sytalia.network.request.AdRequest;
import com.sytalia.network.AdSdkFacade;
import com.sytalia.core.LoadScheduler;
import com.sytalia.core.init.AdInitializer;
import com.sytalia.core.params.AdRequestBuilder;
import com.sytalia.constants.StatusCode;
import com.sytalia.network.RequestError;
import com.sytalia.network.RequestQueue;
import com.sytalia.network.Response;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdType;
import com.sytalia.entity.BannerSize;
import com.sytalia.listener.BannerListener;
import com.sytalia.presenter.widget.AtmosBannerView;
import com.sytalia.utils.AdActionUtils;

public class AtmosplayBanner {

  private ViewGroup bannerContainer;
  private Context context;
  private BannerSize bannerSize;
  private String appId;
  private String placementId;
  private String channelId;
  private BannerListener bannerListener;
  private AtmosBannerView bannerView;
  /**
   * Holds the banner being replaced, so it stays in use until the new banner is prepared and is
   * destroyed only after that.
   */
  private AtmosBannerView previousBannerView;
  private RequestQueue requestQueue;
  private LoadScheduler loadScheduler;

  public AtmosplayBanner(Context context, String appId, String placementId) {
    this(context, appId, placementId, BannerSize.BANNER_320x50, null);
  }

  public AtmosplayBanner(Context context, String appId, String placementId, BannerSize bannerSize, ViewGroup bannerContainer) {
    this.context = context;
    this.appId = appId;
    this.placementId = placementId;
    this.bannerSize = bannerSize;
    this.bannerContainer = bannerContainer;
    this.requestQueue = AdSdkFacade.getRequestQueue(context.getApplicationContext());
    this.loadScheduler = LoadScheduler.getInstance(context);
    AdInitializer.init(context);
  }

  private void requestAd() {
    // A request is made only when there is no banner yet or the current one has been shown; an
    // unshown banner is handed back to the listener again instead of being replaced.
    if (bannerView == null || bannerView.hasShown()) {
      if (SytaLiaSettings.isCheckPermission) {
        AdActionUtils.requestPermissions(context);
      }

      AdRequestBuilder requestBuilder = new AdRequestBuilder(context, appId, placementId).setAdType(AdType.BANNER).setBannerSize(bannerSize).setRequestSource("user").setChannelId(channelId);
      String requestUrl = AdSdkFacade.buildRequestUrl(requestBuilder.build());
      // An empty URL means the parameters could not be built, so the failure is reported without
      // any network call.
      if (TextUtils.isEmpty(requestUrl)) {
        handleLoadFailure(StatusCode.REQUEST_PARAMS_ERROR);
        return;
      }
      AdRequest request = new AdRequest(requestUrl, new Response.Listener<AdResponse>() {
        @Override
        public void onResponse(AdResponse adResponse) {
          // The interval sent with each ad sets how long after this banner's exposure the next
          // load runs.
          loadScheduler.setRefreshInterval(adResponse.getAd().getRefreshInterval());
          createBannerView(adResponse);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(RequestError requestError) {
          handleLoadFailure(requestError.statusCode);
        }
      });
      // The tag lets destroy cancel this instance's in-flight requests through cancelAll(this).
      request.setTag(this);
      requestQueue.add(request);

    } else if (bannerListener != null) {
      bannerListener.onBannerPrepared(bannerView);
    }
  }

  // message 0 triggers an ad request
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 0) {
        requestAd();
      }
    }
  };

  private void scheduleLoad(long delay) {
    // Clearing all pending messages first keeps at most one scheduled load, so repeated calls
    // restart the delay instead of stacking requests.
    handler.removeCallbacksAndMessages(null);
    handler.sendEmptyMessageDelayed(0, delay);
  }

  /**
   * A null code is reported as UNKNOWN. The retry is scheduled with the interval as it stood
   * before this failure, and the no-ad or error interval only applies to later rounds: with 30000
   * from the last ad, the retry runs after 30 s, and the interval then becomes getNoAdInterval()
   * for a PRELOAD_NO_AD failure or getErrorInterval() for any other.
   */
  private void handleLoadFailure(StatusCode code) {
    if (code == null) {
      code = StatusCode.UNKNOWN;
    }
    if (bannerListener != null) {
      bannerListener.onBannerPreparedFailed(code.code, code.toString());
    }
    if (shouldRetry()) {
      scheduleLoad(loadScheduler.getRefreshInterval());
    }

    if (code == StatusCode.PRELOAD_NO_AD) {
      loadScheduler.setRefreshInterval(loadScheduler.getNoAdInterval());
    } else {
      loadScheduler.setRefreshInterval(loadScheduler.getErrorInterval());
    }
  }

  private void createBannerView(AdResponse adResponse) {
    // The current banner is saved before the field is overwritten, so the prepared callback can
    // still destroy it.
    previousBannerView = bannerView;
    bannerView = new AtmosBannerView(context, adResponse.getAd(), bannerSize, new BannerListener() {
      @Override
      public void onBannerPrepared(AtmosBannerView bannerView) {
        // The new view is added and reported before the previous one is destroyed.
        if (bannerContainer != null) {
          bannerContainer.addView(bannerView);
        }
        if (bannerListener != null) {
          bannerListener.onBannerPrepared(bannerView);
        }
        if (previousBannerView != null) {
          previousBannerView.destroy();
        }
      }

      @Override
      public void onBannerPreparedFailed(int code, String message) {
        if (bannerListener != null) {
          bannerListener.onBannerPreparedFailed(code, message);
        }
      }

      @Override
      public void onBannerClicked() {
        if (bannerListener != null) {
          bannerListener.onBannerClicked();
        }
      }
    });

    // The next load is timed from exposure, not from load time, so a banner that is never exposed
    // triggers no refresh.
    bannerView.setExposureListener(new AtmosBannerView.ExposureListener() {
      @Override
      public void onExposed() {
        if (shouldRetry()) {
          scheduleLoad(loadScheduler.getRefreshInterval());
        }
      }
    });
  }

  /**
   * An interval of zero or less turns automatic reloading off.
   */
  private boolean shouldRetry() {
    return loadScheduler.getRefreshInterval() > 0;
  }

  public void destroy() {
    handler.removeCallbacksAndMessages(null);
    requestQueue.cancelAll(this);
    if (bannerView != null) {
      bannerView.destroy();
    }
  }

  public void loadAd() {
    // Posting with no delay still goes through the handler, so requestAd always runs on the main
    // looper.
    scheduleLoad(0);
  }

  public void setBannerContainer(ViewGroup bannerContainer) {
    this.bannerContainer = bannerContainer;
  }

  public void setBannerListener(BannerListener listener) {
    this.bannerListener = listener;
  }

  public void setBannerSize(BannerSize bannerSize) {
    this.bannerSize = bannerSize;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }
}
