/*
 * The fields a float ad view needs: its image paths, its ratio and its impression and click
 * trackers.
 */
package com.sytalia.entity;

import java.util.List;

/**
 * What a float ad view reads of its ad.
 */
public interface FloatAdInfo {
    String getLocalPath();
    String getUrl();
    /** Width over height. */
    float getRatio();
    List<String> getImpressionUrls();
    List<String> getClickUrls();
}
