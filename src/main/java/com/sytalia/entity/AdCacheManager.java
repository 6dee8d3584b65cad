/*
 * A process-wide store of ads keyed by tag. Whoever loads an ad puts it here under a tag, and
 * BaseAdActivity later reads it back with the tag from its intent. Both calls lock on the one
 * instance, so they can run on different threads.
 */
package com.sytalia.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The loaded full-screen ads, by tag; the ad screens read theirs by the tag in their intent.
 */
public class AdCacheManager {
    /**
     * Created when the class loads, so getInstance needs no lazy setup.
     */
    private static final AdCacheManager instance = new AdCacheManager();
    private final Map<String, AdResponse> ads = new HashMap<>();

    public static AdCacheManager getInstance() {
        return instance;
    }

    public synchronized void putAdResponse(String tag, AdResponse adResponse) {
        ads.put(tag, adResponse);
    }

    public synchronized AdResponse getAdResponse(String tag) {
        // A null tag gives null without touching the map, the same as a tag that was never put.
        return tag == null ? null : ads.get(tag);
    }
}
