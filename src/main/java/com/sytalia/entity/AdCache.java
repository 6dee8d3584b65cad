/*
 * Keeps every window ad's tracker in one list in insertion order. The per-placement queries filter
 * a copy of it, so position in that copy gives age: the last entry is the latest ad and the one
 * before it is the previous ad.
 */
package com.sytalia.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The window ads' trackers, in the order they came.
 */
public class AdCache {
    private static final AdCache instance = new AdCache();
    private final List<AdTracker> trackers = new ArrayList<>();

    public static AdCache getInstance() {
        return instance;
    }

    public synchronized void addAd(AdTracker tracker) {
        trackers.add(tracker);
    }

    public synchronized void removeAd(String id) {
        for (Iterator<AdTracker> it = trackers.iterator(); it.hasNext(); ) {
            // Every tracker with this id is removed, not just the first.
            if (it.next().getId().equals(id)) {
                it.remove();
            }
        }
    }

    /** The newest prepared ad of the placement. */
    public AdTracker getReadyAd(String placementId) {
        List<AdTracker> ads = ofPlacement(placementId);
        // The walk goes from the newest back, so of several matching ads the latest wins; the
        // result is null when none matches.
        for (int i = ads.size() - 1; i >= 0; i--) {
            if (ads.get(i).getState() == 20) {
                return ads.get(i);
            }
        }
        return null;
    }

    public AdTracker getLatestAd(String placementId) {
        List<AdTracker> ads = ofPlacement(placementId);
        return ads.isEmpty() ? null : ads.get(ads.size() - 1);
    }

    /** The ad that came before the latest one. */
    public AdTracker getPreviousAd(String placementId) {
        List<AdTracker> ads = ofPlacement(placementId);
        return ads.size() < 2 ? null : ads.get(ads.size() - 2);
    }

    /**
     * Returns a new list built under the lock, so callers can read it without holding the lock
     * while other threads add or remove.
     */
    private synchronized List<AdTracker> ofPlacement(String placementId) {
        List<AdTracker> ads = new ArrayList<>();
        for (AdTracker tracker : trackers) {
            if (tracker.getPlacementId().equals(placementId)) {
                ads.add(tracker);
            }
        }
        return ads;
    }

    public synchronized void clear(String placementId) {
        trackers.removeAll(ofPlacement(placementId));
    }
}
