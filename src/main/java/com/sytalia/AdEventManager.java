/*
 * Keeps, per ad tag, the listener and placement that AdManager.show registers, and turns each
 * StatusCode that an ad screen reports for the tag into one listener callback. Entries stay until
 * releasePlacements drops every tag of the given placements, and registering a tag again replaces
 * its listener.
 */
package com.sytalia;

import com.sytalia.constants.StatusCode;
import com.sytalia.listener.AtmosplayAdListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Turns the ad screens' events into the callbacks of the AtmosplayAdListener registered for the
 * ad's tag.
 */
public class AdEventManager {
    private static final AdEventManager instance = new AdEventManager();
    private final Map<String, AtmosplayAdListener> listeners = new HashMap<>();
    private final Map<String, String> placements = new HashMap<>();

    public static AdEventManager getInstance() {
        return instance;
    }

    public synchronized void register(String tag, String placementId, AtmosplayAdListener listener) {
        listeners.put(tag, listener);
        placements.put(tag, placementId);
    }

    public void reportEvent(String tag, StatusCode code) {
        AtmosplayAdListener listener;
        // Only the lookup is locked; the callback runs outside the lock, so other threads are not
        // held up while a listener runs.
        synchronized (this) {
            listener = listeners.get(tag);
        }
        // Events for a tag that was never registered, or was already released, are dropped.
        if (listener == null) {
            return;
        }
        switch (code) {
            // Opening has no callback of its own.
            case PRESENT_AD_OPENED:
                break;
            case PRESENT_VIDEO_START:
                listener.onVideoStart();
                break;
            case PRESENT_VIDEO_FINISHED:
                listener.onVideoFinished();
                break;
            case PRESENT_SUCCESSFUL:
                listener.onUserEarnedReward();
                break;
            case PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED:
                listener.onLandingPageInstallBtnClicked();
                break;
            case PRESENT_AD_CLOSED:
                listener.onAdClosed();
                break;
            // Every other code, including the 1000-range errors, becomes onAdsError;
            // VIDEO_DID_FAILE_PLAYING_ERROR, for example, arrives as onAdsError(1008, "video
            // failed playing") because StatusCode.toString gives the message.
            default:
                listener.onAdsError(code.code, code.toString());
        }
    }

    /** Forgets the listeners of the ads of these placements. */
    public synchronized void releasePlacements(Set<String> placementIds) {
        for (Iterator<Map.Entry<String, String>> it = placements.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            // Removing through the iterator avoids a ConcurrentModificationException on
            // placements, the map being walked.
            if (placementIds.contains(entry.getValue())) {
                listeners.remove(entry.getKey());
                it.remove();
            }
        }
    }
}
