/*
 * Tracks one window ad: an id made from its placement, its ad type, a numeric state the callers
 * set, and the ad data once the server answers. createId makes the ids and getPlacementId reads
 * them back, so ids must come from createId.
 */
package com.sytalia.entity;

import org.json.JSONObject;

/**
 * One window ad through its states: 16 requesting, 17 materials ready, 19 replaced by a newer ad,
 * 20 prepared, 21 shown. Until the server answers, its ad data is empty, with the default retry
 * intervals.
 */
public class AdTracker {
    /**
     * Shared by every placement, so the numbers rise across all of them. createId("p1") gives
     * "p1#1", and then createId("p2") gives "p2#2".
     */
    private static int count;
    private final String id;
    private final AdType adType;
    /**
     * 0 until setState is first called.
     */
    private int state;
    private AdResponse adData = new AdResponse(new JSONObject());

    public AdTracker(String id, AdType adType) {
        this.id = id;
        this.adType = adType;
    }

    /** A new id for an ad of the placement; getPlacementId reads the placement back from it. */
    public static synchronized String createId(String placementId) {
        return placementId + "#" + (++count);
    }

    public String getId() {
        return id;
    }

    public String getPlacementId() {
        // Uses the last '#', so a placement id that itself holds '#' survives: "a#b#3" gives
        // "a#b". An id with no '#' makes substring throw.
        return id.substring(0, id.lastIndexOf('#'));
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public AdResponse getAdData() {
        return adData;
    }

    public void setResponse(AdResponse response) {
        this.adData = response;
    }
}
