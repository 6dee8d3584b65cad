/*
 * Gives one process-wide handle for float ads and passes each call to a FloatAdManager. init must
 * run first, because it sets the static manager that every other method dereferences. Placements
 * passed to loadAd are remembered so destroy can release them through AdEventManager.
 */
package com.sytalia;

import android.app.Activity;
import android.content.Context;

import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.FloatAdListener;

import java.util.HashSet;

public class AtmosplayFloatAd {

  private static AtmosplayFloatAd instance = new AtmosplayFloatAd();
  private static FloatAdManager manager;
  /**
   * Being a set, repeated loads of one placement are recorded once.
   */
  private HashSet<String> loadedPlacementIds = new HashSet<>(3);

  private AtmosplayFloatAd() { }

  public static AtmosplayFloatAd getInstance() {
    return instance;
  }

  public static AtmosplayFloatAd init(Context context, String appId) {
    // Calling init again replaces the manager for all callers, since both fields are static.
    manager = FloatAdManager.getInstance(context, appId);
    return instance;
  }

  public void destroy() {
    // Auto-load is switched off before the manager is destroyed, so it cannot start new loads
    // during teardown.
    setAutoLoadAd(false);
    manager.destroy();
    AdEventManager.getInstance().releasePlacements(loadedPlacementIds);
  }

  public boolean hasShown() {
    return manager.hasShown();
  }

  public void hiddenFloatAd() {
    manager.hide();
  }

  public boolean isReady(String placementId) {
    return manager.isReady(placementId);
  }

  public void loadAd(String placementId, AtmosplayAdLoadListener listener) {
    loadedPlacementIds.add(placementId);
    manager.loadAd(placementId, listener, "user", AdType.FLOATAD);
  }

  public void setAutoLoadAd(boolean enable) {
    manager.setAutoLoad(enable);
  }

  public void setChannelId(String channelId) {
    manager.setChannelId(channelId);
  }

  public void setPointAndWidth(int x, int y, int width) {
    manager.setPointAndWidth(x, y, width);
  }

  public void show(Activity activity, String placementId, FloatAdListener floatListener) {
    manager.show(activity, placementId, floatListener);
  }

  public void showAgainAfterHiding() {
    manager.showAgain();
  }

  public void updatePointAndWidth(Activity activity, int x, int y, int width) {
    manager.updatePointAndWidth(activity, x, y, width);
  }
}
