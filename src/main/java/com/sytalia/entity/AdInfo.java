/*
 * The read-only view of an ad that a window ad view uses: its cached and remote page, its size,
 * its action and deep link, and its tracker lists.
 */
package com.sytalia.entity;

import java.util.List;

/**
 * What a window ad view reads of its ad.
 */
public interface AdInfo {
    String getCachePath();
    String getHtmlUrl();
    int getWidth();
    int getHeight();
    List<String> getStartTrackers();
    List<String> getFinishTrackers();
    List<String> getFailTrackers();
    List<String> getClickTrackers();
    boolean isDeepLink();
    String getActionType();
    String getActionUrl();
    String getDeepLinkUrl();
}
