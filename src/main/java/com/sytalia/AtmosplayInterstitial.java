/*
 * Gives a single process-wide interstitial handle that passes calls to an AdManager. init must be
 * called before any other method, because the static manager is null until then. Placements that
 * were loaded are collected so destroy can release them.
 */
package com.sytalia;

import android.content.Context;

import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;

import java.util.HashSet;

import org.json.JSONObject;

public class AtmosplayInterstitial {

  private static AtmosplayInterstitial instance = new AtmosplayInterstitial();
  private static AdManager manager;
  private HashSet<String> loadedPlacementIds = new HashSet<>(2);

  private AtmosplayInterstitial() { }

  public static AtmosplayInterstitial getInstance() {
    return instance;
  }

  public static AtmosplayInterstitial init(Context context, String appId) {
    manager = AdManager.getInstance(context, appId);
    return instance;
  }

  /**
   * Turns off interstitial auto-load and releases the recorded placements; the manager itself is
   * left running.
   */
  public void destroy() {
    setAutoLoadAd(false);
    AdEventManager.getInstance().releasePlacements(loadedPlacementIds);
  }

  public boolean isReady(String placementId) {
    return manager.isReady(placementId);
  }

  public void loadAd(String placementId, AtmosplayAdLoadListener listener) {
    loadedPlacementIds.add(placementId);
    // The "user" string marks this as a caller-initiated request, which matches the request source
    // the banner uses.
    manager.loadAd(placementId, listener, "user", AdType.INTERSTITIAL);
  }

  public void previewerSytaLia(JSONObject adInfo, AtmosplayAdLoadListener listener) {
    manager.previewAds(adInfo, listener);
  }

  public void setAutoLoadAd(boolean enable) {
    manager.setInterstitialAutoLoad(enable);
  }

  public void setChannelId(String channelId) {
    manager.setChannelId(channelId);
  }

  public void show(String placementId, AtmosplayAdListener listener) {
    manager.show(placementId, listener);
  }
}
